// Stand-in for the host platform's transaction handle (not rebuilt): commits the database work on close unless a
// rollback was marked. Only the SQL database takes part; the in-memory store of rows does not.
package kd.bos.db.tx;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {
    private final boolean outer;

    TXHandle(boolean outer) {
        this.outer = outer;
    }

    public void markRollback() {
        TX.markRollback();
    }

    @Override
    public void close() {
        if (outer) {
            DB.endTransaction(!TX.rollbackMarked());
        }
        TX.leave(outer);
    }
}
