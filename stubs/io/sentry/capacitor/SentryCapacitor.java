// Stand-in for Sentry's Capacitor plug-in: f copies the options sent from JavaScript onto the Android options.
package io.sentry.capacitor;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import io.sentry.android.core.SentryAndroidOptions;

public class SentryCapacitor extends Plugin {
    public static void f(SentryCapacitor plugin, JSObject options, SentryAndroidOptions androidOptions) {
        androidOptions.setDsn(options.optString("dsn", androidOptions.getDsn()));
        androidOptions.setRelease(options.optString("release", androidOptions.getRelease()));
        androidOptions.setEnvironment(options.optString("environment", androidOptions.getEnvironment()));
    }
}
