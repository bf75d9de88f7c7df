/* Stand-in for the platform's kd.bos.db.tx.DelegateConnection: a JDBC connection that also tells
 * the configuration of the database it reaches. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DBRouteSetting;

public class DelegateConnection implements AutoCloseable {
    private final Connection target;
    private final String routeKey;

    DelegateConnection(Connection target, String routeKey) {
        this.target = target;
        this.routeKey = routeKey;
    }

    public Connection getTarget() {
        return target;
    }

    public DBConfig getDBConfig() {
        return new DBConfig(DBRouteSetting.urlOf(routeKey));
    }

    @Override
    public void close() throws SQLException {
        target.close();
    }

    /** The configuration of one physical database; databases with one URL share one sharing id. */
    public static class DBConfig {
        private final String url;

        DBConfig(String url) {
            this.url = url;
        }

        public String getSharingId() {
            return url;
        }
    }
}
