/* Stand-in for the platform's kd.bos.db.ResultSetHandler: turns a JDBC result set into a value. */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
