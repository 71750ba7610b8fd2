// Stand-in for Sentry's replay capture strategy: k keeps the segment id it was given.
package io.sentry.android.replay.capture;

public class g_2 {
    public Integer segment;

    public void k(int segment) { this.segment = segment; }
}
