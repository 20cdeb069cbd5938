/*
 * Holds a table of rows with named columns and reads it like a forward-only JDBC cursor. The
 * caller fills it with setColumnNames and setData, then calls next before each row. Each getter
 * reads the current row by 1-based column index or by name and converts the cell from its string
 * form. Names are resolved to indexes by getColumnIndex, and every index goes through checkIndex
 * before the array is touched.
 */
package com.ralratra.utils.applet.dbclient;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

public class ResultArray implements Serializable {

	private SimpleDateFormat formatter;
	private String[] columnNames;
	private Object[][] data;

	private int totalRows;
	private int totalCols;
	/**
	 * Starts at -1, before the first row, so next must return true before any getter reads a cell.
	 */
	private int curRow;

	public ResultArray() {
		this.formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		this.columnNames = new String[0];
		this.data = new Object[0][0];
		this.totalRows = 0;
		this.totalCols = 0;
		this.curRow = -1;
	}

	public boolean next() {
		curRow++;
		// Keeps counting past the end; with 3 rows, the fourth call moves curRow to 3 and returns
		// false.
		return curRow < totalRows;
	}

	public boolean isEmpty() {
		return totalRows == 0 ? true : false;
	}

	public int getRows() {
		return totalRows;
	}

	public int getCols() {
		return totalCols;
	}

	public Object getObject(int columnIndex) throws SQLException {
		checkIndex(columnIndex);
		// Converts the 1-based column index to the 0-based array slot, so column 1 reads
		// data[curRow][0].
		return data[curRow][columnIndex - 1];
	}

	public Object getObject(String columnName) throws SQLException {
		return getObject(getColumnIndex(columnName));
	}

	public String getString(int columnIndex) throws SQLException {
		Object obj = getObject(columnIndex);
		return (obj == null ? "" : obj.toString());
	}

	public String getString(String columnName) throws SQLException {
		return getString(getColumnIndex(columnName));
	}

	public int getInt(int columnIndex) throws SQLException {
		Object obj = getObject(columnIndex);
		if (obj == null) {
			return 0;
		}
		try {
			// Parses the printed form, so a stored "42" or Integer 42 gives 42, while "4.0" throws
			// and is rewrapped as an SQLException carrying only the message.
			return Integer.parseInt(obj.toString());
		} catch (Exception ex) {
			throw new SQLException(ex.getMessage());
		}
	}

	public int getInt(String columnName) throws SQLException {
		return getInt(getColumnIndex(columnName));
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		Object obj = getObject(columnIndex);
		if (obj == null) {
			return false;
		}
		try {
			// parseBoolean does not throw; only text equal to "true", ignoring case, gives true,
			// so "1" reads as false.
			return Boolean.parseBoolean(obj.toString());
		} catch (Exception ex) {
			throw new SQLException(ex.getMessage());
		}
	}

	public boolean getBoolean(String columnName) throws SQLException {
		return getBoolean(getColumnIndex(columnName));
	}

	public double getDouble(int columnIndex) throws SQLException {
		Object obj = getObject(columnIndex);
		if (obj == null) {
			return 0.0;
		}
		try {
			return Double.parseDouble(obj.toString());
		} catch (Exception ex) {
			throw new SQLException(ex.getMessage());
		}
	}

	public double getDouble(String columnName) throws SQLException {
		return getDouble(getColumnIndex(columnName));
	}

	public java.util.Date getDate(int columnIndex) throws SQLException {
		Object obj = getObject(columnIndex);
		if (obj == null) {
			return null;
		}
		try {
			// The cell's printed form must match the yyyy-MM-dd HH:mm:ss.SSS pattern set in the
			// constructor; text without the milliseconds part fails to parse.
			return formatter.parse(obj.toString());
		} catch (Exception ex) {
			throw new SQLException(ex.getMessage());
		}
	}

	public java.util.Date getDate(String columnName) throws SQLException {
		return getDate(getColumnIndex(columnName));
	}

	public String getDateStr(int columnIndex, String dateFormat) throws SQLException {
		SimpleDateFormat tf = new SimpleDateFormat(dateFormat);
		java.util.Date date = getDate(columnIndex);
		return date == null ? "" : tf.format(date);
	}

	public String getDateStr(String columnName, String dateFormat) throws SQLException {
		SimpleDateFormat tf = new SimpleDateFormat(dateFormat);
		java.util.Date date = getDate(columnName);
		return date == null ? "" : tf.format(date);
	}

	public String[] getColumnNames() {
		return columnNames;
	}


	public void setColumnNames(String[] columnNames) throws Exception {
		if (columnNames == null) {
			throw new Exception("columnNames could not be null!");
		}

		if (columnNames.length == 0) {
			throw new Exception("columnNames.length == 0");
		}

		this.columnNames = columnNames;
	}

	public Object[][] getData() {
		return data;
	}

	public void setData(Object[][] data) throws Exception {

		if (data == null) {
			throw new Exception("data[][] could not be null!");
		}

		if (data.length == 0) {
			throw new Exception("data.length == 0");
		}
		this.data = data;
		this.totalRows = data.length;
		// The column count comes from the first row only, and curRow is not reset here.
		this.totalCols = data[0].length;
	}

	/*----------------------private method----------------------*/
	private int getColumnIndex(String columnName) {

		int index = -1;
		// columnIndex from 1,2,3...n
		for (int i = 0; i < totalCols; i++) {
			if (columnNames[i].equalsIgnoreCase(columnName)) {
				index = i + 1;
				break;
			}
		}
		return index;
	}

	private void checkIndex(int columnIndex) throws SQLException {

		if (columnIndex < 1 || columnIndex > totalCols) {
			throw new SQLException("Out of index:" + columnIndex);
		}
	}
}
