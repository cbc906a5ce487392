/*
 * Runs SQL against one configured database through static helpers that each open a fresh
 * connection with getConn, bind positional parameters with initParams, execute, and close the
 * result set, statement and connection through clear in a finally block. Connection settings come
 * from server.properties, loaded by ServerProp on first use and cached in serverInfo, and point
 * either to a JNDI DataSource or to a DriverManager URL. The two exeSqls overloads run a series of
 * statements as one transaction with rollback on failure. The other methods return a single value,
 * a CLOB as text, an update count, a list, a list of maps or a JavaScript literal string built
 * with escapeJs, and rethrow failures as RuntimeException.
 */
package com.opensymphony.db;

import java.io.BufferedReader;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * 为工作流提供数据库操作
 */
public class DBHelper {
    private static Logger logger = Logger.getLogger(DBHelper.class);
    /**
     * Connection settings read from server.properties; null until the first getConn call loads
     * them, then reused for every later connection.
     */
    private static Properties serverInfo = null;

    /**
     * 执行多条无返回值的sql语句
     * 
     * @param sqlAndParams
     *            执行的sql及参数
     * @throws SQLException
     * 
     */
    public static void exeSqls(List<Object[]> sqlAndParams) throws SQLException {
        Connection conn = null;
        PreparedStatement pst = null;
        try {
            /* 从配置文件中加载数据库连接字符串 */
            conn = getConn();
            // Turning off auto-commit puts every statement of the batch into one transaction,
            // committed only after all of them succeed.
            conn.setAutoCommit(false);
            // Each record holds the SQL text at index 0 and an Object[] of positional parameters
            // at index 1; a null or empty array runs the statement with nothing bound.
            for (Object[] record : sqlAndParams) {
                pst = conn.prepareStatement(record[0].toString());
                Object[] params = (Object[]) record[1];
                if (params != null && params.length > 0) {
                    pst = initParams(pst, params);
                }
                pst.executeUpdate();
                // Each statement is closed before the next is prepared, and pst still refers to
                // the last one when clear runs in finally.
                pst.close();
            }
            conn.commit();
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                if (conn != null) {
                    // Rolling back discards every statement already executed in this batch, so a
                    // failure on the third of five leaves none of them applied.
                    conn.rollback();
                }
            } catch (SQLException e1) {
                // If the rollback itself fails, its SQLException is thrown in place of the
                // original failure.
                throw e1;
            }
            // The batch was rolled back; the caller gets the failure.
            throw e;
        } finally {
            clear(conn, pst, null);
        }
    }

    /**
     * 执行多条无返回值的sql语句
     * 
     * @param sqlAndParams
     *            执行的sql及参数
     * @throws SQLException
     */
    public static void exeSqls(Object[][] sqlAndParams) throws SQLException {
        Connection conn = null;
        PreparedStatement pst = null;
        try {
            /* 从配置文件中加载数据库连接字符串 */
            conn = getConn();
            conn.setAutoCommit(false);
            // Same transaction flow as the List overload, with the records given as an array of
            // {sql, params} pairs, e.g. {{"update t set a=? where id=?", new Object[]{5, 7}}}.
            for (Object[] record : sqlAndParams) {
                pst = conn.prepareStatement(record[0].toString());
                Object[] params = (Object[]) record[1];
                if (params != null && params.length > 0) {
                    pst = initParams(pst, params);
                }
                pst.executeUpdate();
                pst.close();
            }
            conn.commit();
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                if (conn != null) {
                    conn.rollback();
                }
            } catch (SQLException e1) {
                throw e1;
            }
            // The batch was rolled back; the caller gets the failure.
            throw e;
        } finally {
            clear(conn, pst, null);
        }
    }

    /**
     * 执行单条查询，返回一个值
     * 
     * @param sql
     * @param params
     *            为多个参数结合
     * 
     * @return 一个值。可能为{@link java.sql.SQLException#byte[] byte[],java.sql.SQLException#int
     *         int,java.sql.SQLException#long long,java.sql.SQLException#float
     *         float,java.sql.SQLException#double double,java.sql.SQLException#String
     *         String,java.math.BigDecimal
     *         BigDecimal,java.sql.SQLException#java.sql.SQLException#Date
     *         Date,java.sql.SQLException#Time
     *         Time,java.sql.SQLException#Timestamp Timestamp}中的任一一种
     */
    public static Object getSingal(String sql, Object[]... params) {
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            conn = getConn();// 从配置文件中加载数据库连接字符串
            pst = conn.prepareStatement(sql);
            // Only the first Object[] of the varargs is bound; getSingal(sql, new Object[]{1,
            // "x"}) sets parameters 1 and 2, and any further arrays are ignored.
            if (params != null && params.length > 0) {
                pst = initParams(pst, params[0]);// 给prepareStatement对象赋值
            }
            rs = pst.executeQuery();
            // A query with no rows returns null, the same value returned for a row whose first
            // column is SQL NULL.
            if (!rs.next()) {
                return null;
            }
            // Only the first column of the first row is read; further rows and columns are
            // ignored.
            return rs.getObject(1);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            clear(conn, pst, rs);
        }
    }

    /**
     * 获取单个CLOB字段
     * 
     * @param sql
     * @param params
     * @return
     */
    public static String getSingalClob(String sql, Object[]... params) {
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            conn = getConn();// 从配置文件中加载数据库连接字符串
            pst = conn.prepareStatement(sql);
            if (params != null && params.length > 0) {
                pst = initParams(pst, params[0]);// 给prepareStatement对象赋值
            }
            rs = pst.executeQuery();
            // No row gives null, while a row whose CLOB is NULL gives an empty string.
            if (!rs.next()) {
                return null;
            }
            String value = "";
            // The cast requires the driver to return the first column as a java.sql.Clob; any
            // other type fails here and is rethrown as a RuntimeException.
            Clob clob = (Clob) rs.getObject(1);
            if (clob != null) {
                Reader reader = clob.getCharacterStream();// 得到流
                BufferedReader br = new BufferedReader(reader);
                // The stream is drained in 1024-character chunks, so a 2500-character CLOB takes
                // three reads of 1024, 1024 and 452.
                char[] buffer = new char[1024];
                int count;
                // Characters are read as stored, line terminators included.
                while ((count = br.read(buffer)) != -1) {
                    value += new String(buffer, 0, count);
                }
                br.close();
                return value;
            } else {
                return value;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            clear(conn, pst, rs);
        }
    }

    /**
     * 执行单条sql语句，返回受影响的行数 注意：必须是单个参数，多个参数用其他三个方法。
     * 
     * @param sql
     *            执行的sql及参数
     */
    public static int exeSql(String sql, Object[]... params) {
        Connection conn = null;
        PreparedStatement pst = null;
        try {
            /* 从配置文件中加载数据库连接字符串 */
            conn = getConn();
            pst = conn.prepareStatement(sql);
            // Parameters come only from params[0], as in the other single-statement methods.
            if (params != null && params.length > 0) {
                if (params != null && params.length > 0) {
                    pst = initParams(pst, params[0]);
                }
            }
            // Returns the driver's affected-row count; the connection's auto-commit setting is
            // left as the connection provides it.
            return pst.executeUpdate();
        } catch (Throwable e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            clear(conn, pst, null);
        }
    }

    /**
     * 执行查询，返回以一列值为元素的List
     * 
     * @param sql
     * @param params
     *            为多个参数结合
     * @return 以一列值为元素的List。可能为{@link java.sql.SQLException#byte[] byte[],java.sql.SQLException#int
     *         int,java.sql.SQLException#long long,java.sql.SQLException#float
     *         float,java.sql.SQLException#double
     *         double,java.sql.SQLException#String
     *         String,java.math.BigDecimal
     *         BigDecimal,java.sql.SQLException#java.sql.SQLException#Date
     *         Date,java.sql.SQLException#Time
     *         Time,java.sql.SQLException#Timestamp Timestamp}中的任一一种
     */
    public static List queryOneCol(String sql, Object[]... params) {
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        List result = new ArrayList();
        try {
            conn = getConn();// 从配置文件中加载数据库连接字符串
            pst = conn.prepareStatement(sql);
            if (params != null && params.length > 0) {
                if (params != null && params.length > 0) {
                    pst = initParams(pst, params[0]);// 给prepareStatement对象赋值
                }
            }
            rs = pst.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            int numberOfColumns = rsmd.getColumnCount();
            // More than one column is rejected; the exception is caught below and reaches the
            // caller wrapped in a second RuntimeException.
            if (numberOfColumns > 1) {
                throw new RuntimeException("查询的列数只能是一列!");
            }
            // Zero rows give an empty list rather than null.
            while (rs.next()) {
                result.add(rs.getObject(1));
            }
            return result;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            clear(conn, pst, rs);
        }
    }

    /**
     * 执行查询，返回以map为元素的List.map的key为字段名(字段名统一为大写)
     * 
     * @param sql
     *            执行的sql及参数
     * @param params
     * @return 以map为元素的List.map的key为字段名。
     *         可能为{@link java.sql.SQLException#byte[] byte[],java.sql.SQLException#int
     *         int,java.sql.SQLException#long long,java.sql.SQLException#float
     *         float,java.sql.SQLException#double
     *         double,java.sql.SQLException#String
     *         String,java.math.BigDecimal
     *         BigDecimal,java.sql.SQLException#java.sql.SQLException#Date
     *         Date,java.sql.SQLException#Time
     *         Time,java.sql.SQLException#Timestamp Timestamp}中的任一
     */
    public static List<Map<String, Object>> query(String sql,
            Object[]... params) {
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        List<Map<String, Object>> list = null;
        try {
            conn = getConn();// 从配置文件中加载数据库连接字符串
            pst = conn.prepareStatement(sql);
            if (params != null && params.length > 0) {
                if (params != null && params.length > 0) {
                    pst = initParams(pst, params[0]);// 给prepareStatement对象赋值
                }
            }
            rs = pst.executeQuery();
            // The list is created only after the query runs, and a query with zero rows returns it
            // empty.
            list = new ArrayList<Map<String, Object>>();
            ResultSetMetaData rsmd = rs.getMetaData();
            int numberOfColumns = rsmd.getColumnCount();
            while (rs.next()) {
                Map<String, Object> map = new HashMap(numberOfColumns);
                for (int r = 1; r < numberOfColumns + 1; r++) {
                    // Keys are the upper-cased column names, so columns named id and ID collapse
                    // into one key, with the later column's value kept.
                    map.put(rsmd.getColumnName(r).toUpperCase(),
                            rs.getObject(r));
                }
                list.add(map);
            }
            return list;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            clear(conn, pst, rs);
        }
    }

    /**
     * 可返回javascript常用的数量结构
     * 
     * @param sql
     * @param params
     *            为多个参数结合
     * @return [['1','222',''],['2','333',''],['3','444',''],['4','555','']]
     *         纯数组形式
     */
    public static String queryAndReturnArrayStr(String sql,
            Object[]... params) {
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            conn = getConn();// 从配置文件中加载数据库连接字符串
            pst = conn.prepareStatement(sql);
            if (params != null && params.length > 0) {
                if (params != null && params.length > 0) {
                    pst = initParams(pst, params[0]);// 给prepareStatement对象赋值
                }
            }
            rs = pst.executeQuery();
            if (rs != null) {
                StringBuffer json = new StringBuffer();
                json.append("[");
                ResultSetMetaData rsmd = rs.getMetaData();
                int colCount = rsmd.getColumnCount();
                while (rs.next()) {
                    // Each row becomes ['v1','v2',...] with every value quoted as a string and
                    // NULL written as an empty string; a row (1, NULL) becomes ['1',''].
                    String temp = "[";
                    for (int i = 0; i < colCount; i++) {
                        Object o = rs.getObject(i + 1);
                        temp += "'" + (o == null ? "" : escapeJs(o.toString())) + "',";
                    }
                    // Drops the comma after the last value before the row is closed.
                    temp = temp.substring(0, temp.length() - 1);
                    temp += "],";
                    json.append(temp);
                }
                // A length of 1 means only the opening bracket was written, i.e. no rows, so
                // nothing is removed and the result is [].
                if (json.length() > 1) {
                    json = json.deleteCharAt(json.length() - 1);
                }
                json.append("]");
                return json.toString();
            } else {
                return null;
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            clear(conn, pst, rs);
        }
    }

    /**
     * 可返回javascript常用的数组结构
     * 
     * @param sql
     * @param params
     *            为多个参数结合
     * @return [{stockName : '杭州解百', stockCode : '600882', remark : ''},
     *         {stockName : '卧龙电气', stockCode : '600580',remark : ''},
     *         {stockName : '北矿科技', stockCode : '600980', remark : ''},
     *         {stockName : 'testtest', stockCode : '000123', remark : ''}]
     *         json形式
     */
    public static String queryAndReturnJsonStr(String sql,
            Object[]... params) {
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            conn = getConn();// 从配置文件中加载数据库连接字符串
            pst = conn.prepareStatement(sql);
            if (params != null && params.length > 0) {
                if (params != null && params.length > 0) {
                    pst = initParams(pst, params[0]);// 给prepareStatement对象赋值
                }
            }
            rs = pst.executeQuery();
            if (rs != null) {
                StringBuffer json = new StringBuffer();
                json.append("[");
                ResultSetMetaData rsmd = rs.getMetaData();
                int colCount = rsmd.getColumnCount();
                while (rs.next()) {
                    String temp = "{";
                    for (int i = 0; i < colCount; i++) {
                        Object o = rs.getObject(i + 1);
                        // The JDBC type decides quoting: INTEGER, DOUBLE, FLOAT, BIGINT and
                        // SMALLINT values are written bare with NULL as null, everything else as
                        // an escaped single-quoted string.
                        int colType = rsmd.getColumnType(i + 1);
                        if (colType == Types.INTEGER
                                || colType == Types.DOUBLE
                                || colType == Types.FLOAT
                                || colType == Types.BIGINT
                                || colType == Types.SMALLINT) {
                            // Column names are written as the metadata returns them, unquoted and
                            // unescaped; an INTEGER id of 3 and a VARCHAR name of O'Neil give
                            // {id:3,name:'O\'Neil'}.
                            temp += rsmd.getColumnName(i + 1) + ":"
                                    + (o == null ? "null" : o.toString()) + ",";
                        } else {
                            temp += rsmd.getColumnName(i + 1) + ":'"
                                    + (o == null ? "" : escapeJs(o.toString())) + "',";
                        }
                    }
                    temp = temp.substring(0, temp.length() - 1);
                    temp += "},";
                    json.append(temp);
                }
                // As in the array variant, a query with no rows yields [].
                if (json.length() > 1) {
                    json = json.deleteCharAt(json.length() - 1);
                }
                json.append("]");
                return json.toString();
            } else {
                return null;
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            clear(conn, pst, rs);
        }
    }

    /**
     * Escapes a value for a single-quoted javascript string.
     * 
     * @param value
     * @return the value with backslashes, single quotes and line breaks escaped
     */
    private static String escapeJs(String value) {
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not doubled again; a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\r", "\\r").replace("\n", "\\n");
    }

    /**
     * 清除数据库连接
     * 
     * @param conn
     * @param pst
     * @param rs
     */
    private static void clear(Connection conn, PreparedStatement pst,
            ResultSet rs) {
        try {
            // Closes in reverse order of opening: result set, statement, then connection.
            if (rs != null)
                rs.close();
            if (pst != null)
                pst.close();
            if (conn != null)
                conn.close();
        } catch (SQLException e) {
            // A failed close skips the closes after it and is rethrown as a RuntimeException.
            logger.error("工作流中数据库执行类中关闭session失败!");
            logger.error(e);
            throw new RuntimeException(e);
        }

    }

    /**
     * 初始化sql中的参数
     * 
     * @param _pst
     *            initialized PrepareStatement
     * @param params
     * @return PrepareStatement
     */
    private static PreparedStatement initParams(PreparedStatement _pst,
            Object[] params) {
        try {
            // JDBC parameter indexes are 1-based, so params[0] binds to the first ?; setObject
            // leaves the type mapping to the driver.
            for (int i = 0; i < params.length; i++) {
                _pst.setObject(i + 1, params[i]);
            }
            return _pst;
        } catch (Throwable e) {
            logger.error("工作流中数据库执行类中初始化参数失败!");
            logger.error(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 按服务器配置信息取得数据库连接
     * 
     * @return 数据库连接
     */
    public static Connection getConn() {
        try {
            Connection _conn = null;
            // The properties are loaded once and cached in serverInfo, so later edits to
            // server.properties are not picked up by this class.
            if (serverInfo == null) {
                serverInfo = new ServerProp().loadServerInfo();
            }
            String dbType = serverInfo.getProperty("ds_type");
            // A ds_type of jndi, in any letter case, takes the connection from a container
            // DataSource; any other value, including a missing key, uses db_driver, db_url,
            // db_user and db_pwd with DriverManager.
            if ("jndi".equalsIgnoreCase(dbType)) {
                String dsJndi = serverInfo.getProperty("ds_jndi");
                logger.info("###从数据源取得数据库连接，jndi连接字符串为：" + dsJndi);
                InitialContext ic = new InitialContext();
                DataSource ds = (DataSource) ic.lookup(dsJndi);
                _conn = ds.getConnection();
            } else {
                String driver = serverInfo.getProperty("db_driver");
                String url = serverInfo.getProperty("db_url");
                String user = serverInfo.getProperty("db_user");
                String pwd = serverInfo.getProperty("db_pwd");
                // Loading the driver class registers it with DriverManager before the URL is
                // resolved.
                Class.forName(driver);
                _conn = DriverManager.getConnection(url, user, pwd);
            }
            // The caller owns the returned connection and must close it; the methods here do so
            // through clear.
            return _conn;
        } catch (Throwable e) {
            logger.error("工作流中数据库执行类中取得数据库连接失败!");
            logger.error(e);
            // Every failure, including a missing properties file or a failed lookup, is logged and
            // surfaces as a RuntimeException with no cause attached.
            throw new RuntimeException();
        }
    }

    /**
     * Opens one connection to exercise the configuration load and connect path from the command
     * line.
     */
    public static void main(String[] args) {
        DBHelper.getConn();
    }
}
