// Stand-in for Capacitor's Plugin base class: the host (Capacitor's bridge) sets the context;
// permissions are read from @CapacitorPlugin and checked against the context.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import java.lang.reflect.Method;

public class Plugin {
    private Context context;

    public Context getContext() { return context; }

    public void setContext(Context context) { this.context = context; }

    public void load() {}

    public void handleOnDestroy() {}

    public PermissionState getPermissionState(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (!permission.alias().equals(alias)) continue;
            for (String name : permission.strings()) {
                // Any permission that is not granted reads DENIED here, whereas Capacitor can
                // report PROMPT before the user has been asked.
                if (context.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) return PermissionState.DENIED;
            }
            return PermissionState.GRANTED;
        }
        return null;
    }

    /** With no dialog to show, the named @PermissionCallback method is called at once. */
    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        try {
            Method callback = getClass().getDeclaredMethod(callbackName, PluginCall.class);
            callback.setAccessible(true);
            callback.invoke(this, call);
        } catch (ReflectiveOperationException e) {
            call.reject("Permission callback failed", e);
        }
    }
}
