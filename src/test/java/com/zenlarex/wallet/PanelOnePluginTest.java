/*
 * Tests the PanelOne Capacitor plugin by posting bridge messages as the wallet page would and by
 * driving the panel's WebView client by hand, since Robolectric's WebView loads nothing and runs
 * no script. call() serialises a plugin call, idles the loopers and unpacks the reply that reaches
 * the page. open() then finds the new dialog and caches its header, status line, panel WebView and
 * client in fields that the later helpers and assertions read. The tests cover sign-in with
 * credential fill and polling, signed links, which URLs and callers are accepted, the header
 * buttons, navigation and errors, and disposal of the panel.
 */
package com.zenlarex.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

// Plays the wallet page (messages to Capacitor's "androidBridge") and the panel's WebView engine.
@RunWith(RobolectricTestRunner.class)
public class PanelOnePluginTest {
  private static final String LOGIN = "https://portal.example/login";
  private static final String SIGNED = "https://portal.example/Common/Market/4/12/345?token=abcdefghijklmnopqrst&user=7";
  /**
   * Field initialisers give each test method its own set-up activity, and page is that activity's
   * bridge WebView, which the tests treat as the wallet page.
   */
  private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  private final WebView page = controller.get().getBridge().getWebView();
  /**
   * Set by open() from the latest dialog; each later open() overwrites them, so a test keeps its
   * own copies to check an earlier panel.
   */
  private Dialog dialog; private ViewGroup header; private TextView status; private WebView panel; private WebViewClient client;

  // Sends the page's call and returns "ok" or the reject message that reaches the page.
  private String call(String method, String... options) throws Exception {
    JSONObject message = new JSONObject().put("callbackId", "1").put("pluginId", "PanelOne").put("methodName", method), values = new JSONObject();
    // Options come as name/value pairs, so an odd count throws on options[i + 1]; a null value
    // leaves the option out, because JSONObject.put removes the key.
    for (int i = 0; i < options.length; i += 2) values.put(options[i], options[i + 1]);
    ((MessageHandler) shadowOf(page).getJavascriptInterface("androidBridge")).postMessage(message.put("options", values).toString());
    // The call may run on a looper other than the main one, so every looper is idled, then the
    // main one again for a reply posted back to it.
    for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    shadowOf(Looper.getMainLooper()).idle();
    String script = shadowOf(page).getLastEvaluatedJavascript();
    // The reply reaches the page as one script call wrapping a JSON object; the text between the
    // first '(' and the final character is that object.
    JSONObject result = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
    return result.getBoolean("success") ? "ok" : result.getJSONObject("error").getString("message");
  }

  private void open(String... options) throws Exception {
    assertEquals("ok", call("open", options));
    // The content view's first child is the panel's root, which holds the header, status line and
    // panel WebView at indices 0, 1 and 2.
    dialog = ShadowDialog.getLatestDialog(); ViewGroup root = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    header = (ViewGroup) root.getChildAt(0); status = (TextView) root.getChildAt(1); panel = (WebView) root.getChildAt(2); client = shadowOf(panel).getWebViewClient();
  }

  private void openLogin() throws Exception { open("url", LOGIN, "username", "ann", "password", "p\"w"); }
  private String status() { return status.getText().toString(); }
  private ShadowWebView engine() { return shadowOf(panel); }
  /**
   * Header child 0 closes the panel, 1 retries and 2 opens the browser.
   */
  private void click(int button) { header.getChildAt(button).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

  // Acts out the placeholder finishing, the wipe's navigation to LOGIN, and the login page finishing.
  private void reachLogin() {
    client.onPageFinished(panel, LOGIN);
    // The placeholder's first finish must evaluate the script that clears both storages and
    // replaces the location.
    assertTrue(engine().getLastEvaluatedJavascript().startsWith("localStorage.clear();sessionStorage.clear();location.replace("));
    // The shadow runs no script, so the navigation it asks for is made here and its finish
    // reported, which should bring the credential fill.
    panel.loadUrl(LOGIN); client.onPageFinished(panel, LOGIN);
  }

  /**
   * evaluateJavascript delivers results as JSON text, so string answers are passed with their
   * quotes, such as "submitted".
   */
  private void answer(String value) { engine().getLastEvaluatedJavascriptCallback().onReceiveValue(value); }

  private void assertBrowserFor(String url) {
    Intent intent = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction()); assertEquals(url, intent.getDataString()); assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
  }

  /**
   * A main-frame GET with a user gesture and no headers, enough for the client's URL checks and
   * its error callback.
   */
  private static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test public void signsInWithCredentials() throws Exception {
    openLogin();
    assertTrue(dialog.isShowing()); assertEquals("Opening your Northwind ID…", status());
    assertEquals("Wallet", ((TextView) header.getChildAt(0)).getText()); assertEquals("Retry", ((TextView) header.getChildAt(1)).getText()); assertEquals("↗ Browser", ((TextView) header.getChildAt(2)).getText());
    // The login URL is first used as the base URL of loaded placeholder data rather than navigated
    // to.
    assertEquals(LOGIN, engine().getLastLoadDataWithBaseURL().baseUrl);
    reachLogin();
    String fill = engine().getLastEvaluatedJavascript();
    // Both values are inserted as JSON-quoted literals, so the double quote in the password
    // reaches the script escaped.
    assertTrue(fill.contains("set.call(u," + JSONObject.quote("ann") + ")") && fill.contains("set.call(p," + JSONObject.quote("p\"w") + ")"));
    answer("\"submitted\"");
    assertEquals("Sign-in submitted. Complete any verification requested below.", status());
  }

  @Test public void pollsEvery500msAndGivesUpAfter40() throws Exception {
    openLogin(); reachLogin();
    for (int poll = 1; poll < 40; poll++) {
      ValueCallback<String> asked = engine().getLastEvaluatedJavascriptCallback(); answer("\"waiting\"");
      // Each "waiting" answer schedules the next probe 500 ms later: after 499 ms no new script
      // has been evaluated, after one more a new callback replaces the old one.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499)); assertSame(asked, engine().getLastEvaluatedJavascriptCallback());
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1)); assertNotSame(asked, engine().getLastEvaluatedJavascriptCallback());
    }
    // Thirty-nine waiting answers leave the opening status in place; the fortieth, next, gives up.
    assertEquals("Opening your Northwind ID…", status());
    answer("\"waiting\"");
    assertEquals("Automatic sign-in was unavailable. Sign in below, retry, or open Browser.", status());
  }

  @Test public void refusesMissingCredentialsAndForeignCallers() throws Exception {
    assertEquals("Missing credentials", call("open", "url", LOGIN, "password", "pw"));
    assertEquals("Missing credentials", call("open", "url", LOGIN, "username", "ann", "password", ""));
    assertEquals("Unsupported panel", call("open", "url", "https://portal.example/other", "username", "ann", "password", "pw"));
    // A host that only begins with the expected home host makes every later call fail,
    // openExternal included.
    page.loadUrl("https://home.example.evil.example/");
    assertEquals("Unsupported panel", call("open", "url", LOGIN, "username", "ann", "password", "pw"));
    assertEquals("Unsupported panel", call("openExternal", "url", LOGIN));
    // None of the refused calls created a dialog.
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test public void opensASignedLinkWithoutWipingOrFilling() throws Exception {
    open("url", SIGNED);
    assertEquals("Opening your signed-in Northwind ID…", status()); assertEquals(SIGNED, engine().getLastLoadedUrl());
    // A signed link finishes twice without any script being evaluated: no storage wipe and no
    // credential fill.
    client.onPageFinished(panel, SIGNED); client.onPageFinished(panel, SIGNED);
    assertNull(engine().getLastEvaluatedJavascript());
    click(1);
    assertEquals("Retrying your Northwind ID…", status()); assertEquals(SIGNED, engine().getLastLoadedUrl());
    click(2); assertBrowserFor(SIGNED);
  }

  @Test public void acceptsOnlyLoginAndSignedLinks() throws Exception {
    String token = "token=abcdefghijklmnopqrst&user=7";
    // Accepted: the login page, a signed Market path, an explicit port 443, no path at all, and a
    // 12-digit path segment.
    for (String url : new String[] {LOGIN, SIGNED, "https://portal.example:443/?" + token, "https://portal.example?" + token, "https://portal.example/Common/Market/4/123456789012/1?" + token}) {
      assertEquals(url, "ok", call("openExternal", "url", url)); assertBrowserFor(url);
    }
    // Rejected, in order: plain http, a lookalike host, port 8443, user info, the login path with
    // a token, a 13-digit segment, a 19-character token, user renamed to id, extra parameters
    // named like passwords or user names in any case, and no URL.
    for (String url : new String[] {"http://portal.example/?" + token, "https://portal.example.evil.example/?" + token, "https://portal.example:8443/?" + token,
        "https://ann@portal.example/?" + token, "https://portal.example/login?" + token, "https://portal.example/Common/Market/4/1234567890123/1?" + token,
        "https://portal.example/?token=abcdefghijklmnopqrs&user=7", "https://portal.example/?" + token.replace("user", "id"),
        "https://portal.example/?" + token + "&PassCode=1", "https://portal.example/?" + token + "&old_PWD=1", "https://portal.example/?" + token + "&UserName=1",
        "https://portal.example/?" + token + "&USER_NAME=1", null}) {
      assertEquals(url, "Unsupported panel", call("openExternal", "url", url));
    }
  }

  @Test public void panelControlsRetryBrowserBlockAndErrors() throws Exception {
    openLogin(); reachLogin(); ValueCallback<String> asked = engine().getLastEvaluatedJavascriptCallback(); answer("\"submitted\"");
    click(1);
    assertEquals("Retrying your Northwind ID…", status()); assertEquals(LOGIN, engine().getLastLoadedUrl());
    client.onPageFinished(panel, LOGIN);
    // Retry reloads the login page and, on its finish, evaluates the fill script again with a new
    // callback.
    assertNotSame(asked, engine().getLastEvaluatedJavascriptCallback()); assertTrue(engine().getLastEvaluatedJavascript().contains("user_Username"));
    click(2); assertBrowserFor(LOGIN);
    // Links on the portal host stay in the panel; other hosts are blocked and the status says so.
    assertFalse(client.shouldOverrideUrlLoading(panel, request("https://portal.example/help")));
    assertTrue(client.shouldOverrideUrlLoading(panel, request("https://elsewhere.example/")));
    assertEquals("This link opens outside Panel 1. Use Browser to continue.", status());
    // A null error is accepted.
    client.onReceivedError(panel, request(LOGIN), null);
    assertEquals("Couldn’t load your ID. Retry or open Browser.", status());
    // From here Robolectric throws when no activity matches a started intent, as on a phone with
    // no browser, for both the header button and openExternal.
    shadowOf(controller.get().getApplication()).checkActivities(true);
    click(2);
    assertEquals("No browser is available on this phone.", status());
    assertEquals("No browser available", call("openExternal", "url", LOGIN));
    click(0);
    // Closing hides the dialog and leaves the panel on about:blank.
    assertFalse(dialog.isShowing()); assertEquals("about:blank", engine().getLastLoadedUrl());
  }

  @Test public void closingDismissingReopeningOrDestroyingDisposesThePanel() throws Exception {
    openLogin(); reachLogin();
    Dialog first = dialog; WebView firstPanel = panel;
    openLogin();
    // Opening again disposes the previous panel: its dialog is hidden, it is blanked and its
    // storages are cleared.
    assertFalse(first.isShowing()); assertEquals("about:blank", shadowOf(firstPanel).getLastLoadedUrl());
    assertEquals("localStorage.clear();sessionStorage.clear();", shadowOf(firstPanel).getLastEvaluatedJavascript());
    // Dismissing the dialog directly disposes the panel too.
    dialog.dismiss(); shadowOf(Looper.getMainLooper()).idle();
    assertEquals("about:blank", engine().getLastLoadedUrl());
    openLogin();
    assertEquals("ok", call("close"));
    assertFalse(dialog.isShowing());
    openLogin();
    // Destroying the activity also closes an open panel.
    controller.destroy();
    assertFalse(dialog.isShowing());
  }
}
