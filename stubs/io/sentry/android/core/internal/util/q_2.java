// Stand-in for Sentry's frame metrics collector: k is its Choreographer.
package io.sentry.android.core.internal.util;

import android.view.Choreographer;

public class q_2 {
    public Choreographer k;
}
