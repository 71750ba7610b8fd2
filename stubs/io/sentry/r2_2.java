// Stand-in for one of Sentry's callback interfaces.
package io.sentry;

public interface r2_2 {
    void h(Z_2 scope);
}
