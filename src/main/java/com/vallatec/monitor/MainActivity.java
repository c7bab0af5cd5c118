package com.vallatec.monitor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The Monitor shell. Registers the app's plugins and routes notification
 * taps and update deep links to a path on the site inside the WebView.
 */
public class MainActivity extends BridgeActivity {

  /** Origin that in-app paths are resolved against. */
  static final String SITE = "https://monitor.example";

  /** Extra a notification tap uses to land on a page of the app. It is
   *  consumed in both onCreate() and onNewIntent(). */
  static final String EXTRA_PATH = "open_path";

  /** An Activity intent that opens {path} in the WebView (a notification
   *  tap), creating or raising the task. */
  static Intent openPath(android.content.Context ctx, String path) {
    // Either the activity starts and onCreate reads the extra, or an existing instance receives it
    // via onNewIntent. Both paths run go().
    return new Intent(ctx, MainActivity.class)
        .putExtra(EXTRA_PATH, path)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate() builds the bridge.
    registerPlugin(com.vallatec.apkupdate.ApkUpdatePlugin.class);
    registerPlugin(FleetAppPlugin.class);
    registerPlugin(FleetPushPlugin.class);
    registerPlugin(MonitorWidgetPlugin.class);
    // A recreated activity (configuration change, process restore) keeps its launch intent, whose
    // path must not open again over where the user went.
    if (savedInstanceState != null) getIntent().removeExtra(EXTRA_PATH);
    super.onCreate(savedInstanceState);
    com.vallatec.apkupdate.ApkUpdater.onAppOpen(this);
    // Runs after super.onCreate() so getBridge() has a WebView.
    go(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    go(intent);
  }

  private void go(Intent intent) {
    if (intent == null) return;
    String path = intent.getStringExtra(EXTRA_PATH);
    // A deep link with host "update" opens the app-update page.
    Uri u = intent.getData();
    // An update deep link overrides any path extra.
    if (u != null && "update".equals(u.getHost())) path = "/app-update";
    // Only relative in-app paths are loaded.
    if (path == null || !path.startsWith("/") || path.startsWith("//") || path.contains("\\")) return;
    final String target = SITE + path;
    // Load through the view's queue so it runs once the WebView is attached;
    // any failure just leaves the app open where it is.
    try {
      android.webkit.WebView wv = getBridge().getWebView();
      wv.post(() -> wv.loadUrl(target));
    } catch (Exception ignored) {
    }
  }

  /** Tells the updater whether the activity is in the foreground. */
  @Override public void onResume() { super.onResume(); com.vallatec.apkupdate.ApkUpdater.setForeground(true); }
  /**
   * The foreground flag is cleared before super.onPause(), mirroring onResume, which sets it
   * after.
   */
  @Override public void onPause() { com.vallatec.apkupdate.ApkUpdater.setForeground(false); super.onPause(); }
}
