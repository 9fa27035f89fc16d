/*
 * Launches the app through its package's launch intent under Robolectric and checks that the
 * Capacitor bridge's WebView starts on the home page and that the PanelOne plugin is registered.
 */
package com.zenlarex.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.getcapacitor.PluginHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  // Also the app's start: it prints the page that the bridge loaded and the registered plugin.
  @Test public void startsTheBridgeOnTheWalletPageWithPanelOne() {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.zenlarex.wallet");
    // setup() drives the activity through create, start and resume, so the bridge and its plugins
    // exist before they are read.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    String page = activity.getBridge().getWebView().getUrl();
    assertEquals("https://home.example", page);
    PluginHandle panelOne = activity.getBridge().getPlugin("PanelOne");
    assertNotNull(panelOne);
    System.out.println("Wallet page: " + page + "\nRegistered plugin: " + panelOne.getId());
  }
}
