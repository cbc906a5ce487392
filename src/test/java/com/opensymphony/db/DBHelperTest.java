/*
 * Exercises DBHelper's static SQL helpers against one table t, built once before all tests with
 * two rows: id 1 with name abc and a multi-line note, and id 2 with nulls. The tests cover
 * all-or-nothing batches, row counts, single values, CLOB reads, column lists, map rows and the
 * array and JSON string forms. One test changes DBHelper's private serverInfo at runtime so
 * getConn takes a JNDI lookup answered by TestContextFactory, then restores the settings. It also
 * loads ServerProp in a class loader that hides server.properties.
 */
package com.opensymphony.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs DBHelper against the shipped server.properties (H2 in memory).
 */
public class DBHelperTest {
    /**
     * Mixes \n and \r\n so the CLOB test can check that both line-break styles come back
     * unchanged.
     */
    private static final String NOTE = "line1\nline2\r\nline3";
    /**
     * Static because TestContextFactory's lookup handler returns it; the JNDI test sets its URL
     * and credentials from serverInfo before any lookup.
     */
    private static final JdbcDataSource dataSource = new JdbcDataSource();

    @BeforeClass
    public static void createTable() {
        // Dropping first keeps the create from failing if t already exists in the database.
        DBHelper.exeSql("drop table if exists t");
        DBHelper.exeSql("create table t(id int, name varchar(20), note clob)");
        DBHelper.exeSql("insert into t values(?, ?, ?)", new Object[] { 1, "abc", NOTE });
        // Row 2 holds nulls so the tests can check how each reader renders SQL null.
        DBHelper.exeSql("insert into t values(?, ?, ?)", new Object[] { 2, null, null });
    }

    @Test
    public void exeSqlsListCommitsOrRollsBackTogether() throws Exception {
        // The primary key makes a repeated id fail, which triggers the rollback case below.
        DBHelper.exeSql("create table l(id int primary key)");
        List<Object[]> batch = new ArrayList<Object[]>();
        batch.add(new Object[] { "insert into l values(1)", null });
        batch.add(new Object[] { "insert into l values(?)", new Object[] { 2 } });
        // Each entry is {sql, params}; a null params slot runs the statement without bound values.
        DBHelper.exeSqls(batch);
        assertEquals(2L, DBHelper.getSingal("select count(*) from l"));

        batch.clear();
        batch.add(new Object[] { "insert into l values(?)", new Object[] { 3 } });
        // Inserting 3 succeeds and then 1 breaks the key; the count staying at 2 shows the 3 was
        // rolled back too.
        batch.add(new Object[] { "insert into l values(?)", new Object[] { 1 } });
        try {
            DBHelper.exeSqls(batch);
            fail();
        } catch (SQLException expected) {
        }
        assertEquals(2L, DBHelper.getSingal("select count(*) from l"));
    }

    @Test
    public void exeSqlsArrayCommitsOrRollsBackTogether() throws Exception {
        DBHelper.exeSql("create table a(id int primary key)");
        DBHelper.exeSqls(new Object[][] { { "insert into a values(1)", null },
                { "insert into a values(?)", new Object[] { 2 } } });
        assertEquals(2L, DBHelper.getSingal("select count(*) from a"));

        try {
            // Same rollback check as the list form: id 3 must not survive the failing id 1.
            DBHelper.exeSqls(new Object[][] { { "insert into a values(?)", new Object[] { 3 } },
                    { "insert into a values(?)", new Object[] { 1 } } });
            fail();
        } catch (SQLException expected) {
        }
        assertEquals(2L, DBHelper.getSingal("select count(*) from a"));
    }

    @Test
    public void exeSqlReturnsRowsAffected() {
        // Both rows have id > 0, so the no-op update still reports 2 affected rows.
        assertEquals(2, DBHelper.exeSql("update t set id = id where id > ?", new Object[] { 0 }));
    }

    @Test
    public void getSingalReturnsFirstColumnOfFirstRow() {
        // Name comes before id and row 1 sorts first, so the first column of the first row is abc.
        assertEquals("abc", DBHelper.getSingal("select name, id from t order by id"));
        assertNull(DBHelper.getSingal("select name from t where id = ?", new Object[] { 9 }));
    }

    @Test
    public void getSingalClobKeepsLineBreaks() {
        assertEquals(NOTE, DBHelper.getSingalClob("select note from t where id = ?", new Object[] { 1 }));
        // A null CLOB reads as the empty string, while no matching row (id 9) gives null.
        assertEquals("", DBHelper.getSingalClob("select note from t where id = ?", new Object[] { 2 }));
        assertNull(DBHelper.getSingalClob("select note from t where id = ?", new Object[] { 9 }));
    }

    @Test
    public void queryOneColReturnsValuesInOrder() {
        assertEquals(Arrays.asList(2, 1), DBHelper.queryOneCol("select id from t order by id desc"));
        try {
            // Two columns make queryOneCol throw a RuntimeException.
            DBHelper.queryOneCol("select id, name from t");
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void queryUpperCasesKeys() {
        // The quoted alias stays lowercase in H2, so the ID key shows DBHelper upper-cases the
        // names itself.
        List<Map<String, Object>> rows = DBHelper.query("select id as \"id\" from t order by id");
        assertEquals(Arrays.asList(Collections.singletonMap("ID", 1), Collections.singletonMap("ID", 2)), rows);
    }

    @Test
    public void queryAndReturnArrayStr() {
        // Null name renders as '' and an empty result as [].
        assertEquals("[['1','abc'],['2','']]", DBHelper.queryAndReturnArrayStr("select id, name from t order by id"));
        assertEquals("[]", DBHelper.queryAndReturnArrayStr("select id from t where id = ?", new Object[] { 9 }));
        // The SQL literal yields a'b\c, and the expected output escapes the quote and the
        // backslash each with a backslash.
        assertEquals("[['a\\'b\\\\c']]", DBHelper.queryAndReturnArrayStr("select 'a''b\\c' from t where id = 1"));
    }

    @Test
    public void queryAndReturnJsonStr() {
        assertEquals("[{ID:1,NAME:'abc'}]", DBHelper.queryAndReturnJsonStr("select id, name from t where id = 1"));
        assertEquals("[]", DBHelper.queryAndReturnJsonStr("select id from t where id = ?", new Object[] { 9 }));
        // JSON output writes null bare, unquoted, and escapes strings the same way as the array
        // form.
        assertEquals("[{N:null,S:'a\\'b\\\\c'}]",
                DBHelper.queryAndReturnJsonStr("select cast(null as int) as n, 'a''b\\c' as s from t where id = 1"));
    }

    @Test
    public void getConnLooksUpJndiOrLoadsDriver() throws Exception {
        DBHelper.getConn().close();
        Field field = DBHelper.class.getDeclaredField("serverInfo");
        field.setAccessible(true);
        Properties serverInfo = (Properties) field.get(null);
        // The copy lets the finally block restore serverInfo, which is shared by every other test.
        Properties saved = (Properties) serverInfo.clone();
        dataSource.setURL(saved.getProperty("db_url"));
        dataSource.setUser(saved.getProperty("db_user"));
        dataSource.setPassword(saved.getProperty("db_pwd"));
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestContextFactory.class.getName());
        try {
            serverInfo.setProperty("ds_type", "JNDI");
            serverInfo.setProperty("ds_jndi", "jdbc/test");
            // A driver class that cannot load means the read can succeed only through the JNDI
            // path.
            serverInfo.setProperty("db_driver", "no.such.Driver");
            assertEquals("abc", DBHelper.getSingal("select name from t where id = 1"));

            // With ds_type no longer JNDI, getConn tries the bogus driver and must throw.
            serverInfo.setProperty("ds_type", "jdbc");
            try {
                DBHelper.getConn();
                fail();
            } catch (RuntimeException expected) {
            }
        } finally {
            System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
            serverInfo.clear();
            serverInfo.putAll(saved);
        }

        URL classes = ServerProp.class.getProtectionDomain().getCodeSource().getLocation();
        // With a null parent and server.properties hidden, this ServerProp copy loads apart from
        // the test's and finds no settings file.
        ClassLoader noSettings = new URLClassLoader(new URL[] { classes }, null) {
            public URL getResource(String name) {
                return "server.properties".equals(name) ? null : super.getResource(name);
            }
        };
        Object prop = noSettings.loadClass(ServerProp.class.getName()).getConstructor().newInstance();
        try {
            prop.getClass().getMethod("loadServerInfo").invoke(prop);
            fail();
        } catch (InvocationTargetException expected) {
            // Reflection wraps the thrown exception, so the message is read from its cause.
            assertEquals("server.properties加载错误", expected.getCause().getMessage());
        }
    }

    @Test
    public void mainChecksConnection() {
        // Passes as long as main returns without throwing.
        DBHelper.main(new String[0]);
    }

    /**
     * Answers a lookup of jdbc/test with the H2 DataSource.
     */
    public static class TestContextFactory implements InitialContextFactory {
        /**
         * The proxy answers a lookup of jdbc/test with the shared data source and returns null for
         * any other call.
         */
        public Context getInitialContext(Hashtable<?, ?> environment) {
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
                    new Class[] { Context.class },
                    (proxy, method, args) -> "lookup".equals(method.getName())
                            && "jdbc/test".equals(args[0]) ? dataSource : null);
        }
    }
}
