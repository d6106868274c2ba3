package kd.bos.db.tx;

/** Stand-in of the Cosmic platform: a transaction handle with no real transaction behind it. */
public class TXHandle implements AutoCloseable {
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
