// Stand-in for Sentry's hub: n gives its options.
package io.sentry;

public class z1_2 {
    private final E2 options;

    public z1_2(E2 options) { this.options = options; }

    public E2 n() { return options; }
}
