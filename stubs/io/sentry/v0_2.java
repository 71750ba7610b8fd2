// Stand-in for one of Sentry's callback interfaces.
package io.sentry;

public interface v0_2 {
    void a(E2 options);
}
