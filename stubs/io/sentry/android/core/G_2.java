// Stand-in for Sentry's app lifecycle integration: f keeps the logger.
package io.sentry.android.core;

import io.sentry.ILogger;

public class G_2 {
    public ILogger logger;

    public void f(ILogger logger) { this.logger = logger; }
}
