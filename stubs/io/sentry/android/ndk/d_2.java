// Stand-in for Sentry's native scope observer: a is its options.
package io.sentry.android.ndk;

import io.sentry.android.core.SentryAndroidOptions;

public class d_2 {
    public final SentryAndroidOptions a;

    public d_2(SentryAndroidOptions options) { a = options; }
}
