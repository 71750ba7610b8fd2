// Stand-in for Sentry's trace context: trace id b, span id c.
package io.sentry;

import io.sentry.protocol.v_2;

public class P2 {
    public final v_2 b;
    public final String c;

    public P2(v_2 traceId, String spanId) {
        b = traceId;
        c = spanId;
    }
}
