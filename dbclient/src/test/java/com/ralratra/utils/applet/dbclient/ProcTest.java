/*
 * Checks two client classes on their own: what ProcPara.main prints, captured by swapping
 * System.out, and how ProcResult refuses reads by an unset index or as the wrong type.
 */
package com.ralratra.utils.applet.dbclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;

import org.junit.Test;

public class ProcTest {

    @Test
    public void procParaMainPrintsItsParameters() {
        // The real stream is kept and put back in finally, so later output is not lost even if
        // main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            ProcPara.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // \R splits on any line break, and split drops trailing empty strings, so a length of 4
        // means a fourth, non-empty line whose text is not checked.
        String[] lines = printed.toString().split("\\R");
        assertEquals("s=world", lines[0]);
        assertEquals("i=123", lines[1]);
        assertEquals("d=2.3", lines[2]);
        assertEquals(4, lines.length);
    }

    @Test
    public void procResultRefusesUnregisteredIndexAndWrongType() {
        ProcResult result = new ProcResult();
        result.setInt(1, 5);
        assertEquals("error parameter index!", assertThrows(SQLException.class, () -> result.getInt(2)).getMessage());
        assertEquals("parameter is not Class String!", assertThrows(SQLException.class, () -> result.getString(1)).getMessage());
    }
}
