package com.vallatec.monitor;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * The page's half of the push contract: ask permission, read the device's
 * current status, hand over the alert token. Delivery itself goes through
 * {@link FleetMessagingService}.
 */
@CapacitorPlugin(
    name = "FleetPush",
    permissions = {
      @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS})
    })
public class FleetPushPlugin extends Plugin {

  // PREFS and "token_changed" are a string contract shared with
  // FleetMessagingService, which sets the flag when the device rotates its
  // Google token; status() reports it and getToken() clears it.
  static final String PREFS = "fleet_push";

  // On API 24+, the app-level switch being off means false. On API 33+, the runtime permission
  // must also be granted. Below 33 there is no runtime permission, so the result is true.
  private boolean notificationsOn() {
    NotificationManager nm = getContext().getSystemService(NotificationManager.class);
    if (android.os.Build.VERSION.SDK_INT >= 24 && !nm.areNotificationsEnabled()) return false;
    if (android.os.Build.VERSION.SDK_INT >= 33) {
      return getPermissionState("notifications") == PermissionState.GRANTED;
    }
    return true;
  }

  @PluginMethod
  public void status(PluginCall call) {
    JSObject out = new JSObject();
    out.put("notifications", notificationsOn());
    // True when any FirebaseApp has been initialized in this process.
    out.put("firebase", !FirebaseApp.getApps(getContext()).isEmpty());
    // Stays true from a token rotation until the next successful getToken().
    out.put(
        "tokenChanged",
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("token_changed", false));
    call.resolve(out);
  }

  /** This install's Firebase alert token + a friendly device name. Rejects
   *  when this build has no Firebase app. */
  @PluginMethod
  public void getToken(PluginCall call) {
    // Checked first because FirebaseMessaging.getInstance() needs an initialized default
    // FirebaseApp.
    if (FirebaseApp.getApps(getContext()).isEmpty()) {
      call.reject("This app build can't receive alerts (no Firebase).");
      return;
    }
    FirebaseMessaging.getInstance()
        .getToken()
        .addOnCompleteListener(
            task -> {
              // A failed or null result leaves the token_changed flag set.
              if (!task.isSuccessful() || task.getResult() == null) {
                call.reject("No alert token from Google yet. Check the connection and try again.");
                return;
              }
              // A fresh token is in hand, so the "token rotated" flag is cleared.
              getContext()
                  .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                  .edit()
                  .putBoolean("token_changed", false)
                  .apply();
              JSObject out = new JSObject();
              out.put("token", task.getResult());
              // trim() only removes the outer space when MANUFACTURER or MODEL is empty.
              out.put("name", (android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL).trim());
              call.resolve(out);
            });
  }

  @PluginMethod
  public void askNotifications(PluginCall call) {
    // The system prompt is only possible on API 33+ while permission is not yet granted. Otherwise
    // the settings screen opens, and the call resolves without waiting for the user.
    if (android.os.Build.VERSION.SDK_INT >= 33 && getPermissionState("notifications") != PermissionState.GRANTED) {
      requestPermissionForAlias("notifications", call, "asked");
    } else {
      openSettings();
      call.resolve();
    }
  }

  // Resolves with no result either way, so the page has to re-read status() to learn the outcome.
  @PermissionCallback
  private void asked(PluginCall call) {
    // A permanently-denied request shows no system dialog at all — hand the
    // user to the app's notification settings instead.
    if (getPermissionState("notifications") != PermissionState.GRANTED) openSettings();
    call.resolve();
  }

  // Any failure to open settings, including a missing activity, is swallowed so the caller still
  // resolves.
  private void openSettings() {
    try {
      getActivity()
          .startActivity(
              new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                  .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                  .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Exception ignored) {
    }
  }
}
