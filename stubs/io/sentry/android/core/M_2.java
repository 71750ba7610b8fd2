// Stand-in for Sentry's Android logger.
package io.sentry.android.core;

import io.sentry.ILogger;

public class M_2 extends ILogger {}
