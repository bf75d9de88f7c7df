/* Stand-in for the platform's kd.bos.db.tx.TX: transaction scopes bound to the thread, on JDBC. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DBRouteSetting;
import kd.bos.db.DatabaseInit;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /** Joins the current transaction, or begins one when there is none. */
    public static TXHandle required() {
        return required("required");
    }

    public static TXHandle required(String name) {
        TXHandle current = current();
        return push(new TXHandle(name, current != null && current.isTransactional() ? current : null, true));
    }

    /** Begins a transaction of its own, whatever runs around it. */
    public static TXHandle requiresNew() {
        return requiresNew("requiresNew");
    }

    public static TXHandle requiresNew(String name) {
        return push(new TXHandle(name, null, true));
    }

    public static TXHandle beginNew() {
        return requiresNew("beginNew");
    }

    /** Runs without a transaction: each statement commits on its own. */
    public static TXHandle notSupported() {
        return notSupported("notSupported");
    }

    public static TXHandle notSupported(String name) {
        return push(new TXHandle(name, null, false));
    }

    public static boolean isInTX() {
        TXHandle current = current();
        return current != null && current.isTransactional();
    }

    /** A connection of its own to the route's database, outside any transaction; the caller closes it. */
    public static DelegateConnection __getConnection(String routeKey, boolean readOnly) throws SQLException {
        return new DelegateConnection(open(DBRouteSetting.urlOf(routeKey)), routeKey);
    }

    /**
     * The connection a statement on this database runs on, and whether the caller must close it
     * afterwards (true outside a transaction).
     */
    public static Connection connectionFor(String url, boolean[] callerCloses) throws SQLException {
        TXHandle current = current();
        if (current != null && current.isTransactional()) {
            callerCloses[0] = false;
            return current.connection(url);
        }
        callerCloses[0] = true;
        return open(url);
    }

    static Connection open(String url) throws SQLException {
        String jdbcUrl = url;
        if (jdbcUrl.startsWith("jdbc:h2:mem:") && !jdbcUrl.contains("DB_CLOSE_DELAY")) {
            jdbcUrl = jdbcUrl + ";DB_CLOSE_DELAY=-1";
        }
        Connection con = DriverManager.getConnection(jdbcUrl, "sa", "");
        DatabaseInit.ensure(url, con);
        return con;
    }

    private static TXHandle current() {
        return STACK.get().peek();
    }

    private static TXHandle push(TXHandle handle) {
        STACK.get().push(handle);
        return handle;
    }

    static void pop(TXHandle handle) {
        STACK.get().remove(handle);
    }
}
