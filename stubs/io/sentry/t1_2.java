// Stand-in for one of Sentry's callback interfaces.
package io.sentry;

public interface t1_2 {
    void b(transport.ContextBuilder holder);
}
