// Stand-in for Capacitor's Cordova web view: its bridge mode keeps the web view it was given.
package com.getcapacitor.cordova;

import org.apache.cordova.I_2;

public class MockCordovaWebViewImpl {
    public static class CapacitorEvalBridgeMode {
        public I_2 webView;

        public static void a(CapacitorEvalBridgeMode mode, I_2 webView) { mode.webView = webView; }
    }
}
