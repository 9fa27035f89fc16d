/*
 * Starts the Capacitor bridge activity, registering the panel plugin before super.onCreate builds
 * the bridge.
 */
package com.zenlarex.wallet;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(PanelOnePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
