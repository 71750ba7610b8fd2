// Stand-in for Sentry's level.
package io.sentry;

public enum e2_2 { DEBUG, INFO, WARNING, ERROR }
