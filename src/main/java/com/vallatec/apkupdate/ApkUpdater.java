package com.vallatec.apkupdate;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.pm.PackageInfoCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Asks the update feed, with the token the page handed over, whether a newer build exists, and
 * leads the user to the update page (the deep link {scheme}://update) when one does.
 */
public final class ApkUpdater {

    static final String TAG = "ApkUpdater";
    static final String CHANNEL = "app_update";

    /** Whether the app's activity is in front; set from its onResume and onPause. */
    private static volatile boolean foreground;

    private ApkUpdater() {
    }

    public static void setForeground(boolean inFront) {
        foreground = inFront;
    }

    /** Checks for an update off the main thread; without a stored token nothing is asked. */
    public static void onAppOpen(Context caller) {
        Context c = caller.getApplicationContext();
        new Thread(() -> {
            try {
                check(c);
            } catch (Exception e) {
                Log.w(TAG, "update check failed: " + e.getClass().getSimpleName());
            }
        }, "apk-update-check").start();
    }

    private static void check(Context c) throws Exception {
        // The token store and the feed are named by the manifest meta-data.
        Bundle meta = c.getPackageManager()
                .getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA).metaData;
        if (meta == null) return;
        String prefs = meta.getString("com.vallatec.apkupdate.TOKEN_PREFS");
        String key = meta.getString("com.vallatec.apkupdate.TOKEN_KEY");
        String feed = meta.getString("com.vallatec.apkupdate.FEED_URL");
        if (prefs == null || key == null || feed == null) return;
        String token = c.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString(key, null);
        if (token == null || token.isEmpty()) return;

        HttpURLConnection conn = (HttpURLConnection) new URL(feed).openConnection();
        long latest;
        try {
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("Accept", "application/json");
            int status = conn.getResponseCode();
            if (status != 200) {
                Log.i(TAG, "feed: HTTP " + status);
                return;
            }
            try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                latest = new JSONObject(s.useDelimiter("\\A").next()).getLong("version");
            }
        } finally {
            conn.disconnect();
        }
        long installed = PackageInfoCompat.getLongVersionCode(
                c.getPackageManager().getPackageInfo(c.getPackageName(), 0));
        if (latest <= installed) return;

        Log.i(TAG, "update " + installed + " -> " + latest + (foreground ? ", opening" : ", notifying"));
        // The app's URL scheme is its package name.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(c.getPackageName() + "://update"))
                .setPackage(c.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (foreground) {
            c.startActivity(open);
            return;
        }
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (android.os.Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "App updates",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent tap = PendingIntent.getActivity(c, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Update available")
                .setContentText("Tap to update the app.")
                .setAutoCancel(true)
                .setContentIntent(tap);
        try {
            nm.notify(CHANNEL, 1, b.build());
        } catch (SecurityException ignored) {
        }
    }
}
