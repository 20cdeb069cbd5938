/*
 * Carries values from a finished procedure call back to the caller, keyed by parameter position,
 * plus a flag saying whether the call produced a result set. The setters box and store each value.
 * Each typed getter looks up the position and throws SQLException if nothing is stored there or
 * the stored object has another type, so a value must be read with the getter that matches the
 * setter that wrote it.
 */
package com.ralratra.utils.applet.dbclient;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;

public class ProcResult implements Serializable
{

	/**
	 * Starts false and changes only through setResultSet.
	 */
	private boolean isResultSet;
    private HashMap<Integer, Object> resultMap;

    public ProcResult()
    {
    	isResultSet = false;
        resultMap = new HashMap<Integer, Object>();
    }
    
    public boolean isResultSet() {
    	return isResultSet;
    }

    public String getString(int parameterIndex) throws SQLException
    {
    	Object obj = resultMap.get(new Integer(parameterIndex));
    	// A position that was never set and one set to null both end up here, since HashMap.get
    	// returns null in both cases.
    	if(obj == null) {
    		throw new java.sql.SQLException("error parameter index!");
    	} 
    	
    	if(!(obj instanceof String)) {
    		throw new java.sql.SQLException("parameter is not Class String!");
    	}
    	
        return (String)obj;
    }

    public int getInt(int parameterIndex) throws SQLException
    {
    	Object obj = resultMap.get(new Integer(parameterIndex));
    	if(obj == null) {
    		throw new java.sql.SQLException("error parameter index!");
    	} 
    	
    	if(!(obj instanceof Integer)) {
    		throw new java.sql.SQLException("parameter is not Class Integer!");
    	}
    	
        // Unboxes the stored Integer; setDouble(2, 3.0) followed by getInt(2) fails the type check
        // rather than converting.
        return (Integer)obj;
    }

    public double getDouble(int parameterIndex) throws SQLException
    {
    	Object obj = resultMap.get(new Integer(parameterIndex));
    	if(obj == null) {
    		throw new java.sql.SQLException("error parameter index!");
    	} 
    	
    	if(!(obj instanceof Double)) {
    		throw new java.sql.SQLException("parameter is not Class Double!");
    	}
    	
        return (Double)obj;
    }

    public java.util.Date getDate(int parameterIndex) throws SQLException
    {
    	Object obj = resultMap.get(new Integer(parameterIndex));
    	if(obj == null) {
    		throw new java.sql.SQLException("error parameter index!");
    	} 
    	
    	// A java.sql.Date, being a subclass of java.util.Date, also passes this check.
    	if(!(obj instanceof java.util.Date)) {
    		throw new java.sql.SQLException("parameter is not Class Date!");
    	}
    	
        return (java.util.Date)obj;
    }

    public void setString(int parameterIndex, String value)
    {
        resultMap.put(new Integer(parameterIndex), value);
    }

    public void setInt(int parameterIndex, int value)
    {
        resultMap.put(new Integer(parameterIndex), new Integer(value));
    }

    public void setDouble(int parameterIndex, double value)
    {
        resultMap.put(new Integer(parameterIndex), new Double(value));
    }

    public void setDate(int parameterIndex, Date value)
    {
        resultMap.put(new Integer(parameterIndex), value);
    }
    
    public void setResultSet(boolean isResultSet) {
    	this.isResultSet = isResultSet;
    }
}
