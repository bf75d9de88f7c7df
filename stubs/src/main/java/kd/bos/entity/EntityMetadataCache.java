/* Stand-in for the platform's kd.bos.entity.EntityMetadataCache: entity metadata read from the
 * engine's schema (see EntitySchema). */
package kd.bos.entity;

import java.sql.SQLException;
import java.sql.Statement;

public class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    /** Called by the database stand-in when it opens a database. */
    public static void createTables(Statement st) throws SQLException {
        EntitySchema.createTables(st);
    }
}
