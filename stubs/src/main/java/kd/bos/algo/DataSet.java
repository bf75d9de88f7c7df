/* Stand-in for the platform's kd.bos.algo.DataSet: rows read once, in order. */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {

    boolean isEmpty();

    /** The field names, in the order of the query. */
    String[] getFieldNames();

    DataSet copy();

    DataSet union(DataSet other);

    DataSet orderBy(String[] fields);

    DataSet limit(int start, int limit);

    @Override
    void close();
}
