// Stand-in for Sentry's transaction.
package io.sentry;

public class k0_2 {}
