// Stand-in for Sentry's class loader helper: n tells whether a class can be loaded.
package io.sentry.hints;

import io.sentry.android.core.SentryAndroidOptions;

public class j_2 {
    public static boolean n(SentryAndroidOptions options, String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
