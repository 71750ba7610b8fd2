// Stand-in for the live-update plug-in: C, m and q keep what they were given.
package ee.forgr.capacitor_updater;

import com.getcapacitor.Plugin;
import java.net.URL;

public class CapacitorUpdaterPlugin extends Plugin {
    public static Number delay;
    public static Runnable task;
    public String value;
    public URL url;

    public static void C(Number delay, Runnable task) {
        CapacitorUpdaterPlugin.delay = delay;
        CapacitorUpdaterPlugin.task = task;
    }

    public static void m(CapacitorUpdaterPlugin plugin, String value) { plugin.value = value; }

    public static void q(CapacitorUpdaterPlugin plugin, URL url) { plugin.url = url; }
}
