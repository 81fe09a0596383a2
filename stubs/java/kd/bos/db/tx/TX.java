// Stand-in for the host's transaction helper: the in-memory store has no transactions, a handle does nothing.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
