// Stand-in for one of Sentry's callback interfaces.
package io.sentry.util;

import io.sentry.k0_2;

public interface d_2 {
    void i(k0_2 transaction);
}
