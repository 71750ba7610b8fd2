// Stand-in for Sentry's tracer, a transaction.
package io.sentry;

public class L2 extends k0_2 {}
