// Stand-in for one of Sentry's callback interfaces.
package io.sentry;

public interface E1_2 {
    Object f();
}
