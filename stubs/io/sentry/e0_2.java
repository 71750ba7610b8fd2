// Stand-in for Sentry's transport: d keeps the timeout it was closed with.
package io.sentry;

public class e0_2 {
    public Long closedWithTimeout;

    public void d(long timeoutMillis) { closedWithTimeout = timeoutMillis; }
}
