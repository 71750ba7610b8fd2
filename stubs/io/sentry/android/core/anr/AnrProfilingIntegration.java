// Stand-in for Sentry's ANR profiling integration: j is its logger.
package io.sentry.android.core.anr;

import io.sentry.ILogger;

public class AnrProfilingIntegration {
    public final ILogger j = new ILogger();
}
