// Stand-in for Sentry's scope: its transaction, propagation context and replay id.
package io.sentry;

import io.sentry.protocol.v_2;

public class Z_2 {
    public k0_2 transaction;
    public v_2 replayId = v_2.c;
    private final Propagation propagation = new Propagation();

    public Propagation A() { return propagation; }

    public v_2 x() { return replayId; }

    /** Calls the callback with the current transaction, null when there is none. */
    public void L(TransactionCallback callback) { callback.a(transaction); }

    public void y() { transaction = null; }

    public static class Propagation {
        public v_2 traceId = new v_2();
    }

    public interface TransactionCallback {
        void a(k0_2 transaction);
    }
}
