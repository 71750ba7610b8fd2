// Stand-in for the live-update plug-in's channel selector: its activity, logger, busy flag and chosen channel.
package ee.forgr.capacitor_updater;

import android.app.Activity;

public class o0_2 {
    public Activity b;
    public final H_2.Logger e = new H_2.Logger();
    public boolean d;
    public String channel;

    public int a(int dp) { return Math.round(dp * b.getResources().getDisplayMetrics().density); }
}
