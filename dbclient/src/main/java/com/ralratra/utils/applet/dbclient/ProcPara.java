/*
 * Collects what is needed to run a stored-procedure call: the call text, input values keyed by
 * parameter position, and SQL type codes for output positions. The setters store boxed values in
 * the maps, and the getters return those same maps, so the object can be filled, serialized and
 * read elsewhere.
 */
package com.ralratra.utils.applet.dbclient;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class ProcPara implements Serializable
{

	private String callSql;

    /**
     * Maps each position to its input value. Setting the same position again replaces the earlier
     * value, and each value keeps the Java type of the setter that stored it.
     */
    private HashMap<Integer, Object> paraMap;
    
    /**
     * Maps each position to an SQL type code, such as the FieldType constants.
     */
    private HashMap<Integer, Integer> outParaMap;

    public ProcPara()
    {
        callSql = "";
        paraMap = new HashMap<Integer, Object>();
        outParaMap = new HashMap<Integer, Integer>();
    }

    public void setCallSql(String callSql)
    {
        this.callSql = callSql;
    }
    
    public void registerOutParameter(int parameterIndex, int sqlType)
    {
        outParaMap.put(new Integer(parameterIndex), new Integer(sqlType));
    }

    public void setString(int parameterIndex, String value)
    {
        paraMap.put(new Integer(parameterIndex), value);
    }

    public void setInt(int parameterIndex, int value)
    {
        paraMap.put(new Integer(parameterIndex), new Integer(value));
    }

    public void setDouble(int parameterIndex, double value)
    {
        paraMap.put(new Integer(parameterIndex), new Double(value));
    }

    public void setDate(int parameterIndex, Date value)
    {
        paraMap.put(new Integer(parameterIndex), value);
    }

    /**
     * Returns the live map, not a copy, so edits by the caller change this object.
     */
    public HashMap<Integer, Object> getParameters()
    {
        return paraMap;
    }
    
    public HashMap<Integer, Integer> getOutParaMap() {
    	return outParaMap;
    }

    public String getCallSql()
    {
        return callSql;
    }

    /**
     * Fills positions 1 to 4 with one value of each supported type and reads them back, each with
     * a cast matching the setter that stored it.
     */
    public static void main(String[] args)
    {
        ProcPara para = new ProcPara();
        para.setCallSql("{ call set_death_age(?, ?) }");
        para.registerOutParameter(5, FieldType.VARCHAR);
        para.setString(1, new String("world"));
        para.setInt(2, 123);
        para.setDouble(3, 2.3);
        para.setDate(4, new Date());
        HashMap parameters = para.getParameters();
        String s = (String)parameters.get(new Integer(1));
        System.out.println("s=" + s);

        Integer integer = (Integer)parameters.get(new Integer(2));
        System.out.println("i=" + integer);

        Double d = (Double)parameters.get(new Integer(3));
        System.out.println("d=" + d);

        Date date = (Date)parameters.get(new Integer(4));
        System.out.println("a=" + date);
    }
}
