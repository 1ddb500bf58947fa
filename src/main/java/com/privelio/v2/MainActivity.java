package com.privelio.v2;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor host activity. `BridgeActivity` sets up Capacitor's bridge and
 * the WebView; no custom overrides are needed.
 */
public class MainActivity extends BridgeActivity {
}
