package com.ralratra.utils.applet.dbserver;

import com.ralratra.utils.applet.dbclient.ProcPara;
import com.ralratra.utils.applet.dbclient.ProcResult;
import com.ralratra.utils.applet.dbclient.ResultArray;
import com.ralratra.utils.applet.dbclient.SqlParameters;
import com.ralratra.utils.dbcp.PoolFactory;
import com.ralratra.utils.dbcp.PoolManager;
import com.sun.rowset.CachedRowSetImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.rowset.CachedRowSet;

import org.apache.log4j.Logger;

/**
 * The applet communication servlet<br>
 * It use Sun's CachedRowSetImpl as the return type of query
 */
public class AppletDBServlet extends HttpServlet {

    /**
     * Logger for this class
     */
    static Logger log = Logger.getLogger(AppletDBServlet.class.getName());

    /**
     * One formatter per thread: SimpleDateFormat keeps state while formatting, and requests share
     * this servlet instance across threads.
     */
    private ThreadLocal<SimpleDateFormat> format = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));

    /**
     * Handle post request
     *
     * @param request  Http request object
     * @param response Http response object
     * @throws ServletException If error occurred when applet communicate to the servlet
     * @throws IOException      When IO error occurred
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Both methods take the same serialized request body.
        doGet(request, response);
    }


    /**
     * Handle get request
     *
     * @param request  Http request object
     * @param response Http response object
     * @throws ServletException If error occurred when applet communicate to the servlet
     * @throws IOException      When IO error occurred
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        ObjectInputStream objInStream = null;
        InputStream inStream = null;
        ObjectOutputStream objOutStream = null;
        OutputStream outputStream = null;
        try {

            inStream = request.getInputStream();
            // Every class descriptor in the request is checked before it is loaded. A refused
            // class makes readObject throw InvalidClassException, which ends in the generic catch
            // as a 500 before any database work.
            objInStream = new ObjectInputStream(inStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isAllowedClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "class not allowed in request");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    // Proxy classes are refused outright, whatever interfaces they name.
                    throw new InvalidClassException("proxy classes are not allowed in request");
                }
            };

            SqlParameters para = (SqlParameters) objInStream.readObject();

            String remoteAddr = request.getRemoteAddr();
            Object result = dbOperation(para, remoteAddr);

            outputStream = response.getOutputStream();
            objOutStream = new ObjectOutputStream(outputStream);
            objOutStream.writeObject(result);

        } catch (SQLException e) {
            e.printStackTrace();
            outputStream = response.getOutputStream();
            objOutStream = new ObjectOutputStream(outputStream);
            objOutStream.writeObject(e);
        } catch (Exception e) {
            log.error("Error communicate with applet:" + e.getMessage());
            e.printStackTrace();
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        } finally {
            if (objInStream != null) {
                objInStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
            if (objOutStream != null) {
                objOutStream.close();
            }
			if(outputStream != null) {
				outputStream.close();
			}
        }

    }

    /**
     * Whether a class may be read from the applet request stream
     *
     * @param name Class name as written in the stream
     * @return true if the class belongs to the client data package or the core data packages
     */
    private static boolean isAllowedClass(String name) {
        // Array names are unwrapped to their element class. For example, "[[Ljava.lang.Object;"
        // gives start 2, 'L' at index 2, and the name "java.lang.Object". Primitive arrays such as
        // "[I" are allowed as they are.
        int start = name.lastIndexOf('[') + 1;
        if (start > 0) {
            if (start >= name.length() || name.charAt(start) != 'L') {
                return true;
            }
            name = name.substring(start + 1, name.length() - 1);
        }
        String ownName = SqlParameters.class.getName();
        String ownPackage = ownName.substring(0, ownName.lastIndexOf('.'));
        int dot = name.lastIndexOf('.');
        String pkg = dot < 0 ? "" : name.substring(0, dot);
        // Packages must match exactly, so subpackages such as java.util.concurrent, and others
        // such as java.time, are refused. A class with no package gets an empty package name and
        // is refused.
        return pkg.equals(ownPackage) || pkg.equals("java.lang") || pkg.equals("java.util")
                || pkg.equals("java.math") || pkg.equals("java.sql");
    }

    /**
     * Dispatcher of request type
     *
     * @param para       {@link SqlParameters}
     * @param remoteAddr Client address
     * @return The return value of each db operation
     * @throws SQLException If any error occurred during operate db
     * @throws Exception    Any other Exception
     */
    protected Object dbOperation(SqlParameters para, String remoteAddr) throws SQLException, Exception {
        //handle ROWSET_QUERY
        if (para.getOperationType() == 0) {
            log.debug("[" + remoteAddr + "] ROWSET_QUERY : " + para.getQuerySql());
            return executeQuery(para, remoteAddr);
        } else if (para.getOperationType() == 1) {
            log.debug("[" + remoteAddr + "] MY_QUERY : " + para.getQuerySql());
            return executeMyQuery(para, remoteAddr);
        } else if (para.getOperationType() == 2) {
            log.debug("[" + remoteAddr + "] UPDATE : " + para.getUpdateSql());
            return executeUpdate(para, remoteAddr);
        } else if (para.getOperationType() == 3) {
            return executeBatch(para, remoteAddr);
        } else if (para.getOperationType() == 4) {
            log.debug("[" + remoteAddr + "] PROCEDURE : " + para.getProcPara().getCallSql());
            return executeProcedure(para, remoteAddr);
        } else if (para.getOperationType() == 5) {
            log.debug("[" + remoteAddr + "] INSERT_RETURNKEYS : " + para.getUpdateSql());
            return executeInsertReturnKeys(para, remoteAddr);
        } else {
            // Unknown operation codes go back to the client as an SQLException.
            throw new SQLException("unknow type:" + para.getOperationType());
        }
    }

    /**
     * To return the result of query as CachedRowSet
     *
     * @param para       {@link SqlParameters}
     * @param remoteAddr Client address
     * @return The result of query as CachedRowSet
     * @throws SQLException If any error occurred during operate db
     * @throws Exception    Any other Exception
     */
    private CachedRowSet executeQuery(SqlParameters para, String remoteAddr) throws SQLException, Exception {

        String sql = para.getQuerySql();
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            String poolName = para.getPoolName();
            // An empty pool name means the pool named "default".
            if (poolName.equals("")) {
                con = PoolFactory.getPool().getConnection();
            } else {
                con = PoolFactory.getPool(poolName).getConnection();
            }

            st = con.createStatement();
            rs = st.executeQuery(sql);
            // populate copies the rows, so the result still holds them after the finally block
            // closes the result set, statement and connection.
            CachedRowSet crs = new CachedRowSetImpl();
            crs.populate(rs);

            return crs;
        } catch (SQLException e) {
            log.error("[" + remoteAddr + "]Query sql:" + sql);
            log.error("Error msg:" + e.getMessage());
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            log.error("[" + remoteAddr + "]Query sql:" + sql);
            log.error("Error msg:" + e.getMessage());
            throw e;
        } finally {
            PoolManager.close(rs);
            PoolManager.close(st);
            PoolManager.close(con);
        }

    }

    /**
     * To return the result of query as {@link ResultArray}
     *
     * @param para       {@link SqlParameters}
     * @param remoteAddr Client address
     * @return The result of query as {@link ResultArray}
     * @throws SQLException If any error occurred during operate db
     * @throws Exception    Any other Exception
     */
    private ResultArray executeMyQuery(SqlParameters para, String remoteAddr) throws SQLException, Exception {

        String sql = para.getQuerySql();
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            String poolName = para.getPoolName();
            if (poolName.equals("")) {
                con = PoolFactory.getPool().getConnection();
            } else {
                con = PoolFactory.getPool(poolName).getConnection();
            }

            st = con.createStatement();
            rs = st.executeQuery(sql);

            ResultSetMetaData rsm = rs.getMetaData();

            int col = rsm.getColumnCount();

            String[] columnNames = new String[col];

            for (int i = 0; i < col; i++) {

                columnNames[i] = rsm.getColumnName(i + 1);
            }

            ResultArray resultArray = new ResultArray();
            resultArray.setColumnNames(columnNames);

            ArrayList<Object[]> rows = new ArrayList<Object []>();

            Object[] array;
            while (rs.next()) {

                array = new Object[col];
                int columnType;
                for (int i = 0; i < col; i++) {
                    columnType = rsm.getColumnType(i + 1);
                    // Timestamps are sent as text in the pattern ResultArray.getDate parses, for
                    // example "2024-03-04 05:06:07.123". A null timestamp stays null. Every other
                    // value must be Serializable to be written back to the client.
                    if (columnType == Types.TIMESTAMP) {
                        Timestamp date = rs.getTimestamp(i + 1);
						array[i] = (date == null) ? null : format.get().format(date);
                    } else {
                        array[i] = rs.getObject(i + 1);
                    }
                }
                rows.add(array);
            }
			
			// setData refuses an empty array, so an empty result keeps its column names and has 0
			// rows.
			if(!rows.isEmpty()) {
				Object[][] data = new Object[rows.size()][col];
				// The array is already sized to the row count, so toArray fills it in place.
				rows.toArray(data);
				resultArray.setData(data);
			}
            return resultArray;
            
        } catch (SQLException e) {
            log.error("[" + remoteAddr + "]Query sql:" + sql);
            log.error("Error msg:" + e.getMessage());
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            log.error("[" + remoteAddr + "]Query sql:" + sql);
            log.error("Error msg:" + e.getMessage());
            throw e;
        } finally {
            PoolManager.close(rs);
            PoolManager.close(st);
            PoolManager.close(con);
        }
    }

    /**
     * To return the result of insert/update/delete
     *
     * @param para       {@link SqlParameters}
     * @param remoteAddr Client address
     * @return The result of insert/update/delete
     * @throws SQLException If any error occurred during operate db
     */
    private Integer executeUpdate(SqlParameters para, String remoteAddr) throws SQLException {

        String sql = para.getUpdateSql();
        Connection con = null;
        Statement st = null;
        try {
            String poolName = para.getPoolName();

            if (poolName.equals("")) {
                con = PoolFactory.getPool().getConnection();
            } else {
                con = PoolFactory.getPool(poolName).getConnection();
            }

            st = con.createStatement();
            int i = st.executeUpdate(sql);

            return new Integer(i);

        } catch (SQLException e) {
            log.error("[" + remoteAddr + "]Update sql:" + sql);
            log.error("Error msg:" + e.getMessage());
            throw e;
        } finally {
            PoolManager.close(st);
            PoolManager.close(con);
        }
    }

    /**
     * To return a List contains all the result of operations specified in batchSqls of <i>para</i>
     *
     * @param para       {@link SqlParameters}
     * @param remoteAddr Client address
     * @return A List contains all result
     * @throws SQLException If any error occurred during operate db
     */
    private List<Integer> executeBatch(SqlParameters para, String remoteAddr) throws SQLException {

        String[] sqls = para.getBatchSqls();

        Connection con = null;
        Statement st = null;
        try {
            String poolName = para.getPoolName();
            if (poolName.equals("")) {
                con = PoolFactory.getPool().getConnection();
            } else {
                con = PoolFactory.getPool(poolName).getConnection();
            }

            // With auto-commit off, all statements commit together. If any one fails, the rollback
            // below also undoes the statements before it.
            con.setAutoCommit(false);

            st = con.createStatement();

            for (int i = 0; i < sqls.length; i++) {
                log.debug("[" + remoteAddr + "] BATCH[" + i + "] : " + sqls[i]);
                st.addBatch(sqls[i]);
            }

            // One update count per statement, in order. For example, inserting two rows and then
            // deleting one gives {2, 1}.
            int[] counts = st.executeBatch();
            con.commit();

            ArrayList<Integer> list = new ArrayList<Integer>();
            for (int i = 0; i < counts.length; i++) {
                list.add(new Integer(counts[i]));
            }

            return list;
        } catch (SQLException e) {
            log.error("Error msg:" + e.getMessage());
            String rollbackError = e.getMessage();
            try {
                if (con != null) {
                    con.rollback();
                }
            } catch (SQLException e1) {
                rollbackError = ", [rollback error:" + e1.getMessage() + "]";
                log.error("Rollback:" + rollbackError);
                // If the rollback itself fails, its exception is thrown instead of the original
                // one.
                throw e1;
            }
            throw e;
        } finally {
            PoolManager.close(st);
            PoolManager.close(con);
        }

    }

    /**
     * To return a {@link ProcResult} contains the result of stored procedure operation
     *
     * @param para       {@link SqlParameters}
     * @param remoteAddr Client address
     * @return A {@link ProcResult} contains the result
     * @throws SQLException If any error occurred during operate db
     */
    private ProcResult executeProcedure(SqlParameters para, String remoteAddr)
            throws SQLException {

        ProcPara procPara = para.getProcPara();
        Connection con = null;
        CallableStatement cs = null;
        try {
            String poolName = para.getPoolName();
            if (poolName.equals("")) {
                con = PoolFactory.getPool().getConnection();
            } else {
                con = PoolFactory.getPool(poolName).getConnection();
            }

            cs = con.prepareCall(procPara.getCallSql());
            HashMap<Integer, Object> paraMap = procPara.getParameters();
            HashMap<Integer, Integer> outParaMap;
            Iterator<Integer> it = paraMap.keySet().iterator();

            Integer key;
            while (it.hasNext()) {
                key = it.next();
                Object obj = paraMap.get(key);

                // IN parameters are bound by their Java type; a type not listed here goes through
                // setObject.
                if (obj instanceof String) {
                    cs.setString(key.intValue(), (String) obj);
                } else if (obj instanceof Integer) {
                    cs.setInt(key.intValue(), ((Integer) obj).intValue());
                } else if (obj instanceof Double) {
                    cs.setDouble(key.intValue(), ((Double) obj).doubleValue());
                } else if (obj instanceof Date) {
                    cs.setDate(key.intValue(), (Date) obj);
                } else {
                    cs.setObject(key.intValue(), obj);
                }

            }
            // OUT parameters must be registered before execute.
            outParaMap = procPara.getOutParaMap();
            Iterator<Integer> outIt = outParaMap.keySet().iterator();
            Integer index;
            Integer sqlType;
            while (outIt.hasNext()) {
                index = outIt.next();
                sqlType = outParaMap.get(index);
                cs.registerOutParameter(index.intValue(), sqlType.intValue());
            }
            boolean isResultSet = cs.execute();
            ProcResult procResult = new ProcResult();
            procResult.setResultSet(isResultSet);
            outIt = outParaMap.keySet().iterator();
            while (outIt.hasNext()) {
                key = outIt.next();
                sqlType = outParaMap.get(key);
                // Only VARCHAR, INTEGER, DATE and DOUBLE outputs are copied into the result. Other
                // registered types are not.
                switch (sqlType) {
                    case Types.VARCHAR: {
                        procResult.setString(key, cs.getString(key));
                        break;
                    }
                    case Types.INTEGER: {
                        procResult.setInt(key, cs.getInt(key));
                        break;
                    }
                    case Types.DATE: {
                        procResult.setDate(key, cs.getDate(key));
                        break;
                    }
                    case Types.DOUBLE: {
                        procResult.setDouble(key, cs.getDouble(key));
                        break;
                    }
                    default: {
                        ;
                    }
                }
            }
            return procResult;
        } catch (SQLException e) {
            log.error("[" + remoteAddr + "]Procedure sql:" + procPara.getCallSql());
            log.error("Error msg:" + e.getMessage());
            throw e;
        } finally {
            PoolManager.close(cs);
            PoolManager.close(con);
        }

    }

    /**
     * To execute an insert and return the generated keys
     *
     * @param para       {@link SqlParameters}
     * @param remoteAddr Client address
     * @return The generated keys as CachedRowSet
     * @throws SQLException If any error occurred during operate db
     * @throws Exception    Any other Exception
     */
    private CachedRowSet executeInsertReturnKeys(SqlParameters para, String remoteAddr)
            throws SQLException, Exception {

        String sql = para.getUpdateSql();

        String poolName = para.getPoolName();

        int autoGeneratedKeys = para.getAutoGeneratedKeys();

        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            if (poolName.equals("")) {
                con = PoolFactory.getPool().getConnection();
            } else {
                con = PoolFactory.getPool(poolName).getConnection();
            }

            st = con.createStatement();

            st.executeUpdate(sql, autoGeneratedKeys);

            rs = st.getGeneratedKeys();
            CachedRowSet crs = new CachedRowSetImpl();
            // The keys are copied before the finally block closes the statement that produced
            // them.
            crs.populate(rs);

            return crs;
        } catch (SQLException e) {
            log.error("[" + remoteAddr + "]Query sql:" + sql);
            log.error("Error msg:" + e.getMessage());
            throw e;
        } catch (Exception e) {
            log.error("[" + remoteAddr + "]Query sql:" + sql);
            log.error("Error msg:" + e.getMessage());
            e.printStackTrace();
            throw e;
        } finally {
            PoolManager.close(rs);
            PoolManager.close(st);
            PoolManager.close(con);
        }
    }
}
