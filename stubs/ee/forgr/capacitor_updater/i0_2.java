// Stand-in for the live-update plug-in's channel switch: sets the channel, then dismisses the dialog.
package ee.forgr.capacitor_updater;

import android.app.AlertDialog;

public class i0_2 implements Runnable {
    private final o0_2 selector;
    private final String channel;
    private final AlertDialog dialog;

    public i0_2(o0_2 selector, String channel, AlertDialog dialog) {
        this.selector = selector;
        this.channel = channel;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        selector.channel = channel;
        dialog.dismiss();
    }
}
