// Stand-in for the host platform's database access (not rebuilt): hands on to one in-memory H2 database, which
// holds the platform tables the stand-in serves and the tables of src/main/resources/db/schema.sql.
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.standin.ListDataSet;
import kd.bos.standin.Store;

public final class DB {
    private static Connection connection;
    /** The platform's own tables: basedata control views and strategies, the apps' parameter forms; and the
     * project personnel of the project base data application (fdatasources A by hand, B system staff, C users). */
    private static final String[] PLATFORM = {
        "create table t_bd_basedataview (fid bigint primary key, fbasedataid varchar(80), fctrlview bigint)",
        "create table t_bd_ctrlstrategy (fid bigint primary key, fcuid bigint, fbasedataviewid bigint)",
        "create table t_bd_ctrlstrategydetail (fentryid bigint primary key, fid bigint, fcreateorgid bigint, fctrlstrategy varchar(10))",
        "create table t_bas_sysparaconsole (fcloudid varchar(36), fappid varchar(36), fformid varchar(50), fenabled char(1))",
        "create table t_pmbd_ep_hm_res_po (fid bigint primary key, fdatasources char(1), fdatasourcesid bigint)"};

    private DB() {
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1;MODE=MySQL", "sa", "");
            reset();
        }
        return connection;
    }

    /** Empties the database and creates the project's tables again. */
    public static synchronized void reset() {
        try (Statement st = connection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
            for (String sql : PLATFORM) {
                st.execute(sql);
            }
            try (InputStream in = DB.class.getClassLoader().getResourceAsStream("db/schema.sql")) {
                if (in != null) {
                    for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                        if (!sql.trim().isEmpty()) {
                            st.execute(sql);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("database reset", e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    /** The rows of a query, each a map of column label to value. */
    public static List<Map<String, Object>> rows(String sql, Object[] params) {
        return query(null, sql, params, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new ListDataSet(rows(sql, params));
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    /** Holds the statements that follow until endTransaction. */
    public static synchronized void beginTransaction() {
        try {
            connection().setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException("begin transaction", e);
        }
    }

    /** Commits or rolls back the statements since beginTransaction. */
    public static synchronized void endTransaction(boolean commit) {
        try {
            if (commit) {
                connection().commit();
            } else {
                connection().rollback();
            }
            connection().setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException("end transaction", e);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = update(route, sql, paramsList.get(i));
        }
        return counts;
    }

    public static long genLongId(String table) {
        return Store.get().genLongId();
    }
}
