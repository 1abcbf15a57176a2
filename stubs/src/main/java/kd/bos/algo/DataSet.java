// Stand-in for the host platform's data set (not rebuilt): rows read once, in order.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    DataSet copy();

    boolean isEmpty();

    @Override
    void close();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }
}
