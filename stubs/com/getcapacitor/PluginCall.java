// Stand-in for Capacitor's PluginCall: the options of one JavaScript call and its outcome.
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    public JSObject resolved;
    public String rejected;
    public Exception error;

    public PluginCall(JSObject data) { this.data = data; }

    public String getString(String name) { return data.optString(name, null); }

    public Integer getInt(String name, Integer defaultValue) { return data.has(name) ? data.optInt(name) : defaultValue; }

    /**
     * Capacitor sends the result to JavaScript; this stub only keeps it.
     */
    public void resolve(JSObject result) { resolved = result; }

    public void reject(String message) { reject(message, null); }

    public void reject(String message, Exception exception) {
        rejected = message;
        error = exception;
    }
}
