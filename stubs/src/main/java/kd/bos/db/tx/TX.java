package kd.bos.db.tx;

/** Stand-in of the Cosmic platform: transactions; the in-memory store has none, so this is a plain handle. */
public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
