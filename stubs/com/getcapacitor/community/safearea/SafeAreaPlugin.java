// Stand-in for the safe-area plug-in: c keeps the call it was given.
package com.getcapacitor.community.safearea;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

public class SafeAreaPlugin extends Plugin {
    public PluginCall call;

    public static void c(SafeAreaPlugin plugin, PluginCall call) { plugin.call = call; }
}
