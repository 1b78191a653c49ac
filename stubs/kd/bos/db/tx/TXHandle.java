/*
 * Stand-in of the application platform: the handle of a transaction. The in-memory store changes
 * a row only when its save succeeds, so there is nothing to roll back.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
