package com.vallatec.monitor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives push from Firebase for the Monitor shell: typed payloads go to
 * {@link FleetPushHandlers}, everything else becomes a plain notification.
 */
public class FleetMessagingService extends FirebaseMessagingService {

  static final String CHANNEL = "alerts";

  @Override
  public void onMessageReceived(RemoteMessage message) {
    // A message with no data entries posts nothing.
    dispatch(this, message.getData());
  }

  /** Pushes older than this (in seconds) are dropped. */
  static final long MAX_AGE_S = 6 * 3600;

  /** Routes a push by type, drops it if it aged out in transit, else posts a
   *  plain notification for it. */
  static void dispatch(Context ctx, Map<String, String> data) {
    if (data == null || data.isEmpty()) return;

    // A missing or unparseable sent_at leaves 0, and 0 skips the age check, so such pushes are
    // always kept.
    long sentAt = 0;
    try { sentAt = Long.parseLong(data.get("sent_at")); } catch (Exception ignored) {}
    // sent_at is epoch seconds. A push sent 7 h ago has age 25200 > 21600 and is dropped. A future
    // sent_at gives a negative age and is kept.
    if (sentAt > 0 && System.currentTimeMillis() / 1000 - sentAt > MAX_AGE_S) return;

    // Handlers see only non-empty types. If the handler returns false, the push falls through to
    // notifyPlain.
    String type = data.get("type");
    if (type != null && !type.isEmpty()
        && FleetPushHandlers.handle(ctx, type, data)) return;

    notifyPlain(ctx, data);
  }

  static void notifyPlain(Context ctx, Map<String, String> data) {
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    // The channel is only created when missing, so an existing channel keeps whatever settings the
    // user has given it.
    if (android.os.Build.VERSION.SDK_INT >= 26
        && nm.getNotificationChannel(CHANNEL) == null) {
      nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Alerts",
          NotificationManager.IMPORTANCE_HIGH));
    }

    // Only relative in-app paths are accepted: a data push could otherwise
    // carry an absolute "url" and open anywhere.
    String url = val(data, "url", "/");
    if (!url.startsWith("/") || url.startsWith("//") || url.contains("\\")) url = "/";
    // The tag keys both the tray entry and the PendingIntent request code.
    String tag = val(data, "tag", "alert");
    // Pushes with the same tag share one PendingIntent, and FLAG_UPDATE_CURRENT swaps in the
    // newest url. Different tags with equal hash codes also share it.
    PendingIntent tap = PendingIntent.getActivity(ctx, tag.hashCode(),
        MainActivity.openPath(ctx, url),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_notify)
        .setContentTitle(val(data, "title", ctx.getString(R.string.app_name)))
        .setContentText(val(data, "body", ""))
        .setStyle(new NotificationCompat.BigTextStyle().bigText(val(data, "body", "")))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(tap);
    // Tag plus id 1 means a push with the same tag replaces the earlier tray entry. A
    // SecurityException drops the notification silently.
    try { nm.notify(tag, 1, b.build()); } catch (SecurityException ignored) {}
  }

  @Override
  public void onNewToken(String token) {
    // Flag the rotation; FleetPushPlugin reports it and clears it on the next getToken().
    getSharedPreferences("fleet_push", MODE_PRIVATE)
        .edit().putBoolean("token_changed", true).apply();
  }

  // Payload value, or the default when missing or empty; capped at 500 chars.
  static String val(Map<String, String> d, String k, String def) {
    // Example: an 800-char body shows only its first 500 chars.
    String v = d.get(k);
    if (v == null || v.isEmpty()) return def;
    return v.length() > 500 ? v.substring(0, 500) : v;
  }
}
