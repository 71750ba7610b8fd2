// Stand-in for Sentry's replay view hierarchy node.
package io.sentry.android.replay.viewhierarchy;

public class f_2 {}
