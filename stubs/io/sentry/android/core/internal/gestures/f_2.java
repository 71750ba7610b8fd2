// Stand-in for Sentry's gesture listener: e is the transaction it started.
package io.sentry.android.core.internal.gestures;

import io.sentry.k0_2;

public class f_2 {
    public k0_2 e;
}
