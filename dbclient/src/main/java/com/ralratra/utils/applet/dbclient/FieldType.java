package com.ralratra.utils.applet.dbclient;

import java.io.Serializable;

public class FieldType implements Serializable {
	
	public FieldType() {
    }
	/**
	 * Values equal the java.sql.Types codes, so they work as JDBC SQL types.
	 */
	public static final int VARCHAR = 12; // for String
	public static final int INTEGER = 4;   // for int
	public static final int DOUBLE = 8;    // for double
	public static final int DATE = 91;  // for java.util.Date
}
