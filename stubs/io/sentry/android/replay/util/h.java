// Stand-in for Sentry's replay executor: c is its options.
package io.sentry.android.replay.util;

import io.sentry.E2;

public class h {
    public final E2 c;

    public h(E2 options) { c = options; }
}
