/* Part of the stand-in for the platform's kd.bos.db: when a database is first opened, it gets the
 * platform's catalogue views (KSQL_INDEXES, KSQL_USERCOLUMNS) and the tables of the schema whose
 * routes lead to it. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.EntityMetadataCache;

public class DatabaseInit {
    private static final Set<String> OPENED = ConcurrentHashMap.newKeySet();

    private DatabaseInit() {
    }

    public static void ensure(String url, Connection con) throws SQLException {
        if (OPENED.contains(url)) {
            return;
        }
        synchronized (DatabaseInit.class) {
            if (OPENED.contains(url)) {
                return;
            }
            boolean autoCommit = con.getAutoCommit();
            con.setAutoCommit(true);
            try (Statement st = con.createStatement()) {
                st.execute("CREATE VIEW IF NOT EXISTS KSQL_INDEXES AS SELECT CAST(INDEX_NAME AS VARCHAR_IGNORECASE) KSQL_INDNAME,"
                        + " CAST(TABLE_NAME AS VARCHAR_IGNORECASE) KSQL_IND_TABNAME FROM INFORMATION_SCHEMA.INDEXES");
                st.execute("CREATE VIEW IF NOT EXISTS KSQL_USERCOLUMNS AS SELECT CAST(TABLE_NAME AS VARCHAR_IGNORECASE) KSQL_COL_TABNAME,"
                        + " CAST(COLUMN_NAME AS VARCHAR_IGNORECASE) KSQL_COL_NAME FROM INFORMATION_SCHEMA.COLUMNS");
                EntityMetadataCache.createTables(st, url);
            } finally {
                con.setAutoCommit(autoCommit);
            }
            OPENED.add(url);
        }
    }
}
