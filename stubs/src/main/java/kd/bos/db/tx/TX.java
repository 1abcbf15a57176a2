// Stand-in for the host platform's transactions (not rebuilt): one database transaction, joined by inner ones.
package kd.bos.db.tx;

import kd.bos.db.DB;

public final class TX {
    private static int depth;
    private static boolean rollback;

    private TX() {
    }

    /** Joins the running transaction, or starts one. */
    public static synchronized TXHandle required(String name) {
        boolean outer = depth++ == 0;
        if (outer) {
            rollback = false;
            DB.beginTransaction();
        }
        return new TXHandle(outer);
    }

    static synchronized void markRollback() {
        rollback = true;
    }

    static synchronized boolean rollbackMarked() {
        return rollback;
    }

    static synchronized void leave(boolean outer) {
        depth = outer ? 0 : depth - 1;
    }
}
