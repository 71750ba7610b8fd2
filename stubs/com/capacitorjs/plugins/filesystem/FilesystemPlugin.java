// Stand-in for Capacitor's Filesystem plug-in: c keeps the last download progress handed on to its listeners.
package com.capacitorjs.plugins.filesystem;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

public class FilesystemPlugin extends Plugin {
    public Integer current;
    public Integer total;

    public static void c(PluginCall call, FilesystemPlugin plugin, Integer current, Integer total) {
        plugin.current = current;
        plugin.total = total;
    }
}
