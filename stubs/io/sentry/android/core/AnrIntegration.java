// Stand-in for Sentry's ANR integration: d is its lock, c whether it is closed; c(options) keeps the options.
package io.sentry.android.core;

import java.util.concurrent.locks.ReentrantLock;

public class AnrIntegration {
    public final Lock d = new Lock();
    public boolean c;
    public SentryAndroidOptions options;

    public void c(SentryAndroidOptions options) { this.options = options; }

    public static class Lock extends ReentrantLock {
        /** Locks, and returns the token that unlocks. */
        public AutoCloseable a() {
            lock();
            return this::unlock;
        }
    }
}
