// Stand-in for one of Sentry's callback interfaces.
package io.sentry;

public interface r1 {
    Object e();
}
