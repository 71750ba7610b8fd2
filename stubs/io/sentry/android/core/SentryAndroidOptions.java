// Stand-in for Sentry's Android options.
package io.sentry.android.core;

import io.sentry.E2;

public class SentryAndroidOptions extends E2 {}
