// Stand-in for one of Sentry's callback interfaces.
package io.sentry;

public interface w1_2 {
    Object e();
}
