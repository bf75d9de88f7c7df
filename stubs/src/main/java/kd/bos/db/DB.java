/* Stand-in for the platform's kd.bos.db.DB: SQL on the route's database over JDBC (H2). Statements
 * join the thread's transaction (see TX). The platform's SQL forms run as written: a trailing ";"
 * is dropped, and "IF NOT EXISTS (query) statement" runs the query, then the statement when the
 * query finds no row. A missing table is a KDException with the platform's code bos.sQLTableNotExist. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.db.tx.TX;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DB {
    private static final Pattern IF_NOT_EXISTS = Pattern.compile("^\\s*IF\\s+NOT\\s+EXISTS\\s*\\(", Pattern.CASE_INSENSITIVE);

    private DB() {
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(route, con -> {
            String statement = dialect(sql);
            Matcher m = IF_NOT_EXISTS.matcher(statement);
            if (m.find()) {
                int close = closingParen(statement, m.end() - 1);
                String guard = statement.substring(m.end(), close);
                try (PreparedStatement ps = con.prepareStatement(guard); ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return Boolean.FALSE;
                    }
                }
                statement = statement.substring(close + 1).trim();
            }
            try (PreparedStatement ps = prepare(con, statement, params)) {
                return ps.execute();
            }
        });
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return run(route, con -> {
            try (PreparedStatement ps = prepare(con, dialect(sql), params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return run(route, con -> {
            try (PreparedStatement ps = con.prepareStatement(dialect(sql))) {
                for (Object[] row : params) {
                    bind(ps, row);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(route, con -> {
            try (PreparedStatement ps = prepare(con, dialect(sql), params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, ListDataSet::of);
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return query(route, "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?)",
                new Object[] { tableName }, ResultSet::next);
    }

    public static boolean exitsIndex(DBRoute route, String tableName, String indexName) {
        return query(route, "SELECT 1 FROM INFORMATION_SCHEMA.INDEXES WHERE UPPER(TABLE_NAME) = UPPER(?) AND UPPER(INDEX_NAME) = UPPER(?)",
                new Object[] { tableName, indexName }, ResultSet::next);
    }

    private interface Work<T> {
        T run(Connection con) throws Exception;
    }

    private static <T> T run(DBRoute route, Work<T> work) {
        boolean[] callerCloses = new boolean[1];
        Connection con = null;
        try {
            con = TX.connectionFor(DBRouteSetting.urlOf(route.getRouteKey()), callerCloses);
            return work.run(con);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            int code = e instanceof SQLException ? ((SQLException) e).getErrorCode() : 0;
            if (code >= org.h2.api.ErrorCode.TABLE_OR_VIEW_NOT_FOUND_1 && code <= org.h2.api.ErrorCode.TABLE_OR_VIEW_NOT_FOUND_DATABASE_EMPTY_1) {
                throw new KDException(e, new ErrorCode("bos.sQLTableNotExist", e.getMessage()));
            }
            throw new IllegalStateException("SQL failed on route " + route.getRouteKey() + ": " + e.getMessage(), e);
        } finally {
            if (con != null && callerCloses[0]) {
                try {
                    con.close();
                } catch (SQLException ignored) {
                    // nothing more to release
                }
            }
        }
    }

    private static String dialect(String sql) {
        String s = sql.trim();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        return s;
    }

    private static int closingParen(String s, int open) {
        int depth = 0;
        for (int i = open; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return i;
            }
        }
        throw new IllegalArgumentException("unbalanced IF NOT EXISTS guard: " + s);
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)) {
                p = new java.sql.Timestamp(((java.util.Date) p).getTime());
            } else if (p instanceof Boolean) {
                p = ((Boolean) p) ? "1" : "0";
            }
            ps.setObject(i + 1, p);
        }
    }
}
