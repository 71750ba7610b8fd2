// Stand-in for Sentry's native library: keeps the breadcrumb, user and trace it was given.
package io.sentry.ndk;

/**
 * Keeps only the last arguments; Sentry's class sends them to native code instead.
 */
public class NativeScope {
    public static String[] breadcrumb;
    public static String[] user;
    public static String[] trace;

    public static void nativeAddBreadcrumb(String level, String message, String category, String type, String timestamp, String data) {
        breadcrumb = new String[] {level, message, category, type, timestamp, data};
    }

    public static void nativeRemoveUser() { user = null; }

    public static void nativeSetUser(String id, String email, String ipAddress, String username) {
        user = new String[] {id, email, ipAddress, username};
    }

    public static void nativeSetTrace(String traceId, String spanId) { trace = new String[] {traceId, spanId}; }
}
