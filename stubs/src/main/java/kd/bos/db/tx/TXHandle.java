/* Stand-in for the platform's kd.bos.db.tx.TXHandle: one scope opened by TX. A scope that joins an
 * outer transaction shares its connections; closing the owning scope commits, or rolls back when
 * any scope of it was marked for rollback. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class TXHandle implements AutoCloseable {
    private final String name;
    private final TXHandle owner;
    private final boolean transactional;
    private final Map<String, Connection> connections;
    private boolean rollbackOnly;
    private boolean closed;

    TXHandle(String name, TXHandle joined, boolean transactional) {
        this.name = name;
        this.owner = joined == null ? this : joined.owner;
        this.transactional = transactional;
        this.connections = joined == null ? new LinkedHashMap<>() : null;
    }

    public String getName() {
        return name;
    }

    public boolean isTransactional() {
        return transactional;
    }

    public void markRollback() {
        owner.rollbackOnly = true;
    }

    public boolean isRollback() {
        return owner.rollbackOnly;
    }

    /** The connection this transaction holds for a database, opened on first use. */
    Connection connection(String url) throws SQLException {
        Connection con = owner.connections.get(url);
        if (con == null) {
            con = TX.open(url);
            con.setAutoCommit(false);
            owner.connections.put(url, con);
        }
        return con;
    }

    public void end() {
        close();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (owner != this) {
            return;
        }
        RuntimeException failure = null;
        for (Connection con : connections.values()) {
            try {
                if (rollbackOnly) {
                    con.rollback();
                } else {
                    con.commit();
                }
            } catch (SQLException e) {
                if (failure == null) {
                    failure = new IllegalStateException("transaction " + name + " failed to end", e);
                }
            } finally {
                try {
                    con.close();
                } catch (SQLException ignored) {
                    // the connection is gone already
                }
            }
        }
        connections.clear();
        if (failure != null) {
            throw failure;
        }
    }
}
