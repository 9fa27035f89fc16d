/*
 * Exposes a Capacitor plugin that lets pages on a fixed set of wallet hosts open a full-screen
 * dialog holding a WebView on the portal host. The WebView opens either at a signed link or at the
 * login page with caller-supplied credentials. Every entry point first checks the calling page and
 * the target URL, then builds the dialog. Page-finish callbacks wipe old storage, reload the login
 * page and poll to fill and submit the form. A generation counter shared by open, retry, polling
 * and dispose lets late callbacks detect that their session ended, and dispose tears down the
 * view, the credentials and the portal storage.
 */
package com.zenlarex.wallet;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "PanelOne")
public class PanelOnePlugin extends Plugin {
  /**
   * The only unsigned URL any entry point accepts; retry and external fall back to it for
   * credential sessions.
   */
  private static final String LOGIN = "https://portal.example/login";
  /**
   * Main-looper handler, so delayed form polls run on the UI thread that owns the WebView; dispose
   * removes every pending post.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private Dialog dialog; private WebView panel; private TextView status;
  /**
   * generation is bumped by dispose and retry, and each poll stops once the value it captured no
   * longer matches; polls counts fill attempts in the current generation.
   */
  private String username, password; private int polls, generation;
  /**
   * cleared marks that stale storage was wiped and LOGIN reloaded, and submitted marks that the
   * form went out; both start true for signed links so page-finish handling skips them.
   */
  private boolean cleared, submitted, openedSigned;

  /**
   * Accepts only https URLs on the portal host with no user info and the default or 443 port; null
   * is rejected.
   */
  private boolean trusted(String value) { if (value == null) return false; Uri uri = Uri.parse(value); return "https".equals(uri.getScheme()) && "portal.example".equals(uri.getHost()) && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443); }
  private boolean signedLink(String value) {
    if (!trusted(value)) return false;
    Uri uri = Uri.parse(value);
    String path = uri.getPath() == null ? "" : uri.getPath();
    // Path must be empty, "/", or /Common/Market/4/ followed by two 1–12 digit segments, e.g.
    // /Common/Market/4/12/345.
    if (!(path.isEmpty() || "/".equals(path) || path.matches("/Common/Market/4/[0-9]{1,12}/[0-9]{1,12}"))) return false;
    String token = uri.getQueryParameter("token");
    // Requires a token of at least 20 characters and a user parameter.
    if (token == null || token.length() < 20 || uri.getQueryParameter("user") == null) return false;
    // Rejects the link if any lowercased parameter name contains pass, pwd, username or user_name;
    // a plain user key passes this check.
    for (String key : uri.getQueryParameterNames()) { String k = key.toLowerCase(); if (k.contains("pass") || k.contains("pwd") || k.contains("username") || k.contains("user_name")) return false; }
    return true;
  }
  /**
   * Checks the page currently loaded in the bridge's main WebView against seven allowed hosts,
   * over https with no user info and the default or 443 port.
   */
  private boolean walletCaller() { String value = bridge.getWebView().getUrl(); if (value == null) return false; Uri uri = Uri.parse(value); return "https".equals(uri.getScheme()) && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443) && ("home.example".equals(uri.getHost()) || "www.home.example".equals(uri.getHost()) || "home-two.example".equals(uri.getHost()) || "www.home-two.example".equals(uri.getHost()) || "homeapp.example".equals(uri.getHost()) || "www.homeapp.example".equals(uri.getHost()) || "home-preview.example".equals(uri.getHost())); }

  @PluginMethod public void open(PluginCall call) {
    // All work runs on the UI thread because it creates views and drives the WebView.
    getActivity().runOnUiThread(() -> {
      String entry = call.getString("url"); boolean signed = signedLink(entry);
      // The entry must equal LOGIN exactly or pass signedLink; any other URL, null included, is
      // rejected.
      if (!walletCaller() || (!LOGIN.equals(entry) && !signed)) { call.reject("Unsupported panel"); return; }
      String user = call.getString("username"), pass = call.getString("password");
      if (!signed && (user == null || user.isEmpty() || pass == null || pass.isEmpty())) { call.reject("Missing credentials"); return; }
      // Any earlier panel is torn down first, and signed sessions keep no credentials.
      dispose(); openedSigned = signed; username = signed ? null : user; password = signed ? null : pass;
      cleared = signed; submitted = signed; polls = 0; dialog = new Dialog(getActivity());
      LinearLayout root = new LinearLayout(getActivity()); root.setOrientation(LinearLayout.VERTICAL);
      LinearLayout header = new LinearLayout(getActivity());
      Button back = new Button(getActivity()); back.setText("Wallet");
      Button retry = new Button(getActivity()); retry.setText("Retry");
      Button browser = new Button(getActivity()); browser.setText("↗ Browser"); browser.setContentDescription("Open Northwind ID in external browser");
      header.addView(back); header.addView(retry); header.addView(browser); root.addView(header);
      status = new TextView(getActivity()); status.setPadding(16, 8, 16, 8); status.setText(signed ? "Opening your signed-in Northwind ID…" : "Opening your Northwind ID…"); root.addView(status);
      // JavaScript is needed for the clear and fill scripts; file, content and mixed-content
      // access and extra windows are switched off.
      panel = new WebView(getActivity()); WebSettings settings = panel.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setSupportMultipleWindows(false);
      panel.setWebViewClient(new WebViewClient() {
        // Navigations to trusted URLs stay in the panel; any other target is cancelled and the
        // user is pointed to the Browser button.
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { if (trusted(request.getUrl().toString())) return false; status.setText("This link opens outside Panel 1. Use Browser to continue."); return true; }
        @Override public void onPageFinished(WebView view, String loaded) {
          // Ignores callbacks from a panel that was already replaced or disposed, and pages off
          // the portal host.
          if (view != panel || !trusted(loaded)) return;
          if (openedSigned) return;
          // The first trusted finish in a credential session wipes storage and replaces the page
          // with LOGIN; each later finish before submission starts polling under the current
          // generation.
          if (!cleared) { cleared = true; view.evaluateJavascript("localStorage.clear();sessionStorage.clear();location.replace(" + JSONObject.quote(LOGIN) + ");", null); }
          else if (!submitted) fillWhenReady(generation);
        }
        // Only main-frame failures of the current panel update the status; subresource errors are
        // ignored.
        @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { if (request.isForMainFrame() && view == panel) status.setText("Couldn’t load your ID. Retry or open Browser."); }
      });
      root.addView(panel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
      // Retry bumps generation so polls from the previous attempt stop; for credential sessions it
      // also resets submitted so the next finish polls again, while cleared stays true so storage
      // is not wiped twice.
      back.setOnClickListener(v -> dispose()); retry.setOnClickListener(v -> { generation++; polls = 0; if (openedSigned) { status.setText("Retrying your Northwind ID…"); panel.loadUrl(entry); } else { submitted = false; status.setText("Retrying your Northwind ID…"); panel.loadUrl(LOGIN); } });
      browser.setOnClickListener(v -> external(openedSigned ? entry : LOGIN));
      // Dismissing the dialog by any means runs dispose; FLAG_SECURE keeps the panel out of
      // screenshots.
      dialog.setContentView(root); dialog.setOnDismissListener(c -> dispose()); dialog.show(); if (dialog.getWindow() != null) { dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT); dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); }
      // Credential sessions start from a placeholder document whose base URL is LOGIN instead of
      // loading the portal directly; signed links load as given.
      if (signed) panel.loadUrl(entry); else panel.loadDataWithBaseURL(LOGIN, "<!doctype html><title>Opening Northwind ID</title>", "text/html", "UTF-8", null);
      // Resolves once the dialog is shown, not when sign-in completes.
      call.resolve();
    });
  }

  // Fills and submits the login form once it is present, polling until it appears.
  private void fillWhenReady(int expected) {
    // Stops when the panel is gone, a newer generation started, the form was already submitted,
    // the session is signed, or the panel has left the portal host.
    if (panel == null || expected != generation || submitted || openedSigned || !trusted(panel.getUrl())) return;
    // The script answers blocked when off-origin, waiting until both fields and their form exist,
    // or submitted. It sets values through the native input setter and fires input events, and
    // tags the form so it is sent only once. It submits after 100 ms only if still on the portal
    // with the field attached. JSONObject.quote turns the credentials into string literals.
    String script = "(()=>{if(location.origin!=='https://portal.example')return 'blocked';const u=document.getElementById('user_Username'),p=document.getElementById('user_Password');if(!u||!p||!p.form)return 'waiting';if(p.form.dataset.bpSubmitted)return 'submitted';p.form.dataset.bpSubmitted='true';const set=Object.getOwnPropertyDescriptor(HTMLInputElement.prototype,'value').set;set.call(u," + JSONObject.quote(username) + ");u.dispatchEvent(new Event('input',{bubbles:true}));set.call(p," + JSONObject.quote(password) + ");p.dispatchEvent(new Event('input',{bubbles:true}));setTimeout(()=>{if(location.origin==='https://portal.example'&&p.isConnected)p.form.requestSubmit()},100);return 'submitted'})()";
    panel.evaluateJavascript(script, value -> {
      // Rechecked because the panel or generation may change while the script runs.
      if (panel == null || expected != generation || submitted) return;
      // evaluateJavascript returns the result JSON-encoded, so the string arrives wrapped in
      // quotes.
      if ("\"submitted\"".equals(value)) { submitted = true; status.setText("Sign-in submitted. Complete any verification requested below."); return; }
      // Blocked and waiting both retry every 500 ms; polls starts at 0, so the 40th unsubmitted
      // result ends polling after 39 delays, about 19.5 s.
      if (++polls < 40) handler.postDelayed(() -> fillWhenReady(expected), 500); else status.setText("Automatic sign-in was unavailable. Sign in below, retry, or open Browser.");
    });
  }

  private void external(String value) {
    // Revalidates the target and falls back to LOGIN, so a bad or null value is never sent to the
    // browser.
    String target = LOGIN.equals(value) || signedLink(value) ? value : LOGIN;
    // If no activity can handle the intent, the failure is shown in the panel status when a panel
    // is open.
    try { getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)).addCategory(Intent.CATEGORY_BROWSABLE)); }
    catch (Exception error) { if (status != null) status.setText("No browser is available on this phone."); }
  }

  @PluginMethod public void openExternal(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // Same caller and URL checks as open, but no panel needs to be open.
      String value = call.getString("url"); if (!walletCaller() || (!LOGIN.equals(value) && !signedLink(value))) { call.reject("Unsupported panel"); return; }
      try { getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)).addCategory(Intent.CATEGORY_BROWSABLE)); call.resolve(); } catch (Exception error) { call.reject("No browser available"); }
    });
  }
  /**
   * dispose copes with a missing view and dialog, so close works with no panel open.
   */
  @PluginMethod public void close(PluginCall call) { getActivity().runOnUiThread(() -> { dispose(); call.resolve(); }); }

  private void dispose() {
    // Bumping generation and removing all handler posts stops polls; panel is nulled before
    // teardown so callbacks for the closing view see view != panel and return.
    generation++; handler.removeCallbacksAndMessages(null); username = null; password = null; openedSigned = false; WebView closing = panel; panel = null;
    if (closing != null) {
      closing.stopLoading();
      // The script clears storage only while the page is on the portal host; deleteOrigin below
      // drops the origin's web storage in either case.
      if (trusted(closing.getUrl())) closing.evaluateJavascript("localStorage.clear();sessionStorage.clear();", null);
      closing.loadUrl("about:blank"); closing.destroy(); WebStorage.getInstance().deleteOrigin("https://portal.example");
    }
    // The dismiss listener is removed first so dismissing does not call dispose a second time.
    Dialog closingDialog = dialog; dialog = null; if (closingDialog != null) { closingDialog.setOnDismissListener(null); closingDialog.dismiss(); } status = null;
  }
  /**
   * Tears down the panel when the plugin's host is destroyed.
   */
  @Override protected void handleOnDestroy() { dispose(); }
}
