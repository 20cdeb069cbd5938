/*
 * Drives each client operation end to end. startServlet serves src/main/webapp from Jetty on a
 * free port and points SqlOperation at its servlet URL, and every test shares that setting. Each
 * test first rebuilds its own tables or procedures through the same client calls, so no test
 * depends on another's data or on run order. The database behind the servlet must already be
 * running.
 */
package com.ralratra.utils.applet.dbserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralratra.utils.applet.dbclient.FieldType;
import com.ralratra.utils.applet.dbclient.ProcPara;
import com.ralratra.utils.applet.dbclient.ProcResult;
import com.ralratra.utils.applet.dbclient.ResultArray;
import com.ralratra.utils.applet.dbclient.SqlOperation;

import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.sql.rowset.CachedRowSet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each operation from SqlOperation through AppletDBServlet, as web.xml maps it in Jetty,
 * to the MariaDB that setup-db.sh starts.
 */
public class AppletDBServletTest {

    private static Server server;

    @BeforeClass
    public static void startServlet() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the connector below.
        server = new Server(new InetSocketAddress("localhost", 0));
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // Classes are looked up in the test's own classpath first, so the servlet runs with the
        // same client and server classes the test compiles against.
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        // The first connector is the one the Server(InetSocketAddress) constructor set up on the
        // chosen address.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // An empty URL must be refused before the real one is set, as the assertion requires.
        assertThrows(Exception.class, () -> SqlOperation.config(""));
        SqlOperation.config("http://localhost:" + port + "/AppletDBServlet");
    }

    @AfterClass
    public static void stopServlet() throws Exception {
        server.stop();
    }

    /**
     * Dropping first gives an empty table with the given columns even when an earlier run left one
     * behind.
     */
    private static void table(String name, String columns) throws SQLException {
        SqlOperation.executeUpdate("DROP TABLE IF EXISTS " + name);
        SqlOperation.executeUpdate("CREATE TABLE " + name + " (" + columns + ")");
    }

    /**
     * next() has to come before getInt, because reads refer to the current row.
     */
    private static int count(String table) throws SQLException {
        ResultArray rows = SqlOperation.executeQuery("SELECT COUNT(*) FROM " + table);
        rows.next();
        return rows.getInt(1);
    }

    @Test
    public void rowSetQuery() throws Exception {
        table("t_rowset", "id INT, name VARCHAR(20)");
        SqlOperation.executeUpdate("INSERT INTO t_rowset VALUES (1, 'one'), (2, 'two')");
        CachedRowSet rows = SqlOperation.executeRowSetQuery("SELECT id, name FROM t_rowset ORDER BY id");
        assertEquals(2, rows.size());
        // The rows are cached on the client, so last() can move back and forth without the server;
        // with rows 1 and 2, last is id 2.
        rows.last();
        assertEquals(2, rows.getInt(1));
        assertEquals("two", rows.getString("name"));
    }

    @Test
    public void queryIntoResultArray() throws Exception {
        // DATETIME(3) keeps milliseconds, so the .123 survives the round trip and the string and
        // date checks below can see it.
        table("t_query", "id INT, name VARCHAR(20), price DOUBLE, done BOOLEAN, at DATETIME(3)");
        assertEquals(1, SqlOperation.executeUpdate(
                "INSERT INTO t_query VALUES (7, 'seven', 2.5, TRUE, '2024-03-04 05:06:07.123')"));
        ResultArray rows = SqlOperation.executeQuery("SELECT * FROM t_query");
        assertArrayEquals(new String[] {"id", "name", "price", "done", "at"}, rows.getColumnNames());
        assertTrue(rows.next());
        assertEquals(7, rows.getInt(1));
        assertEquals("seven", rows.getString("name"));
        assertEquals(2.5, rows.getDouble("price"), 0);
        assertTrue(rows.getBoolean(4));
        assertEquals("2024-03-04 05:06:07.123", rows.getString("at"));
        // getDate is compared with the same text parsed in the JVM's time zone, so both sides must
        // read the value as local time.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse("2024-03-04 05:06:07.123"), rows.getDate(5));
        // getDateStr reformats the stored value with the given pattern: 2024-03-04 becomes
        // 04/03/2024.
        assertEquals("04/03/2024", rows.getDateStr("at", "dd/MM/yyyy"));
        assertFalse(rows.next());
    }

    @Test
    public void resultArrayRules() throws Exception {
        // Only id is inserted, so the other four columns are NULL and show what each getter
        // returns for a missing value.
        table("t_rules", "id INT, name VARCHAR(20), price DOUBLE, done BOOLEAN, at DATETIME");
        SqlOperation.executeUpdate("INSERT INTO t_rules (id) VALUES (1)");
        ResultArray rows = SqlOperation.executeQuery("SELECT * FROM t_rules");
        rows.next();
        // "ID" finds column "id", so name lookup ignores case.
        assertEquals(1, rows.getInt("ID"));
        // An unknown name is reported as index -1.
        assertEquals("Out of index:-1", assertThrows(SQLException.class, () -> rows.getString("nosuch")).getMessage());
        // The columns are numbered 1 to 5, so 6 is out of range and the message carries the index.
        assertEquals("Out of index:6", assertThrows(SQLException.class, () -> rows.getString(6)).getMessage());
        // For NULL columns the getters return "", 0.0, false and null, and getDateStr returns "".
        assertEquals("", rows.getString("name"));
        assertEquals(0.0, rows.getDouble("price"), 0);
        assertFalse(rows.getBoolean("done"));
        assertNull(rows.getDate("at"));
        assertEquals("", rows.getDateStr("at", "dd/MM/yyyy"));
        // No row matches id 0, so the result is empty and next() is false straight away.
        ResultArray empty = SqlOperation.executeQuery("SELECT * FROM t_rules WHERE id = 0");
        assertTrue(empty.isEmpty());
        assertFalse(empty.next());
    }

    @Test
    public void timestampsOfConcurrentQueries() throws Exception {
        table("t_times", "at DATETIME(3), text VARCHAR(30)");
        // seq_1_to_1000 is MariaDB's sequence table. Each row stores a time and, beside it, the
        // same time formatted by the database with .000, since only whole days and seconds are
        // added; the first row is 2024-01-02 00:00:01.000.
        SqlOperation.executeUpdate("INSERT INTO t_times SELECT t, DATE_FORMAT(t, '%Y-%m-%d %H:%i:%s.000') FROM"
                + " (SELECT TIMESTAMP('2024-01-01') + INTERVAL seq DAY + INTERVAL seq SECOND AS t FROM seq_1_to_1000) s");
        ExecutorService threads = Executors.newFixedThreadPool(4);
        // Eight identical queries on four threads run at once, so a clash between concurrent
        // formatting would show as a mismatch between at and text.
        List<Callable<ResultArray>> queries = Collections.nCopies(8, () -> SqlOperation.executeQuery("SELECT * FROM t_times"));
        // invokeAll returns after all eight finish; get rethrows a failed query wrapped in
        // ExecutionException.
        for (Future<ResultArray> query : threads.invokeAll(queries)) {
            ResultArray rows = query.get();
            while (rows.next()) {
                assertEquals(rows.getString("text"), rows.getString("at"));
            }
        }
        threads.shutdown();
    }

    @Test
    public void updateWithGeneratedKeys() throws Exception {
        table("t_keys", "id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20)");
        // The first insert takes id 1, so the key returned for the second must be 2.
        SqlOperation.executeUpdate("INSERT INTO t_keys (name) VALUES ('first')");
        // With RETURN_GENERATED_KEYS this overload returns the generated keys as a row set instead
        // of an update count.
        CachedRowSet keys = SqlOperation.executeUpdate("INSERT INTO t_keys (name) VALUES ('second')",
                Statement.RETURN_GENERATED_KEYS);
        assertTrue(keys.next());
        assertEquals(2, keys.getInt(1));
    }

    @Test
    public void batchIsCommittedTogether() throws Exception {
        table("t_batch", "id INT PRIMARY KEY");
        int[] counts = SqlOperation.executeBatch(new String[] {
                "INSERT INTO t_batch VALUES (1), (2)", "DELETE FROM t_batch WHERE id = 1"});
        // The insert counts 2 rows and the delete counts 1, leaving only id 2, hence a count of 1.
        assertArrayEquals(new int[] {2, 1}, counts);
        assertEquals(1, count("t_batch"));
    }

    @Test
    public void procedureOutParameters() throws Exception {
        SqlOperation.executeUpdate("DROP PROCEDURE IF EXISTS p_types");
        // Each OUT value changes its input in a known way: 'hi' gives 'hi!', 41 gives 42, 1.25
        // times 2 gives 2.5, and 2024-01-31 plus one day crosses into February.
        SqlOperation.executeUpdate("CREATE PROCEDURE p_types(IN s VARCHAR(20), IN i INT, IN x DOUBLE, IN d DATE,"
                + " OUT os VARCHAR(40), OUT oi INT, OUT ox DOUBLE, OUT od DATE)"
                + " BEGIN SET os = CONCAT(s, '!'); SET oi = i + 1; SET ox = x * 2; SET od = d + INTERVAL 1 DAY; END");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        ProcPara para = new ProcPara();
        para.setCallSql("{ call p_types(?, ?, ?, ?, ?, ?, ?, ?) }");
        para.setString(1, "hi");
        para.setInt(2, 41);
        para.setDouble(3, 1.25);
        para.setDate(4, day.parse("2024-01-31"));
        // OUT parameters are declared by index with a FieldType, and the result is read back by
        // the same index.
        para.registerOutParameter(5, FieldType.VARCHAR);
        para.registerOutParameter(6, FieldType.INTEGER);
        para.registerOutParameter(7, FieldType.DOUBLE);
        para.registerOutParameter(8, FieldType.DATE);
        ProcResult result = SqlOperation.executeProcedure(para);
        assertEquals("hi!", result.getString(5));
        assertEquals(42, result.getInt(6));
        assertEquals(2.5, result.getDouble(7), 0);
        assertEquals("2024-02-01", day.format(result.getDate(8)));
    }

    @Test
    public void namedPool() throws Exception {
        // Each overload here takes the pool name first; "default" is also the pool
        // PoolFactory.getPool() picks.
        SqlOperation.executeUpdate("default", "DROP TABLE IF EXISTS t_pool");
        SqlOperation.executeUpdate("default", "CREATE TABLE t_pool (id INT AUTO_INCREMENT PRIMARY KEY)");
        assertArrayEquals(new int[] {1}, SqlOperation.executeBatch("default", new String[] {"INSERT INTO t_pool VALUES (5)"}));
        // The second row gets the next AUTO_INCREMENT id after 5, so the table then holds two rows
        // for the queries and the procedure below.
        assertTrue(SqlOperation.executeUpdate("default", "INSERT INTO t_pool VALUES ()", Statement.RETURN_GENERATED_KEYS).next());
        assertEquals(2, SqlOperation.executeQuery("default", "SELECT * FROM t_pool").getRows());
        assertEquals(2, SqlOperation.executeRowSetQuery("default", "SELECT * FROM t_pool").size());
        ProcPara para = new ProcPara();
        // The call text can be set before the procedure exists, because it is only sent when
        // executeProcedure runs.
        para.setCallSql("{ call p_pool(?) }");
        SqlOperation.executeUpdate("default", "DROP PROCEDURE IF EXISTS p_pool");
        SqlOperation.executeUpdate("default", "CREATE PROCEDURE p_pool(OUT n INT) SELECT COUNT(*) INTO n FROM t_pool");
        para.registerOutParameter(1, FieldType.INTEGER);
        assertEquals(2, SqlOperation.executeProcedure("default", para).getInt(1));
    }

    @Test
    public void failuresReachTheCaller() throws Exception {
        table("t_fail", "id INT PRIMARY KEY");
        SqlOperation.executeUpdate("INSERT INTO t_fail VALUES (1)");
        // The database's own error text comes back inside the SQLException.
        assertTrue(assertThrows(SQLException.class, () -> SqlOperation.executeQuery("SELECT * FROM nosuch"))
                .getMessage().contains("nosuch' doesn't exist"));
        // An unknown pool fails, and the message names the pool that was asked for.
        assertTrue(assertThrows(SQLException.class, () -> SqlOperation.executeUpdate("nosuchpool", "SELECT 1"))
                .getMessage().contains("nosuchpool"));
        // The second insert repeats key 1. The count staying at 1 afterwards shows that the
        // earlier insert of 2 in the same batch did not remain either.
        assertTrue(assertThrows(SQLException.class, () -> SqlOperation.executeBatch(new String[] {
                "INSERT INTO t_fail VALUES (2)", "INSERT INTO t_fail VALUES (1)"})).getMessage().contains("Duplicate"));
        assertEquals(1, count("t_fail"));
        ProcPara para = new ProcPara();
        para.setCallSql("{ call nosuchproc() }");
        assertTrue(assertThrows(SQLException.class, () -> SqlOperation.executeProcedure(para))
                .getMessage().contains("nosuchproc does not exist"));
    }

    @Test
    public void refusesClassOutsideAllowedPackages() throws Exception {
        table("t_refused", "name VARCHAR(20)");
        SqlOperation.executeUpdate("DROP PROCEDURE IF EXISTS p_refused");
        SqlOperation.executeUpdate("CREATE PROCEDURE p_refused(IN s VARCHAR(20)) INSERT INTO t_refused VALUES (s)");
        ProcPara para = new ProcPara();
        para.setCallSql("{ call p_refused(?) }");
        // The value goes straight into the parameter map, bypassing the typed setters; the call
        // must fail, and the zero count shows the procedure inserted nothing.
        para.getParameters().put(1, java.time.LocalDate.of(2024, 1, 2));
        assertThrows(SQLException.class, () -> SqlOperation.executeProcedure(para));
        assertEquals(0, count("t_refused"));
    }
}
