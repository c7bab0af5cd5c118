/*
 * Holds the widget's token, its last data snapshot and the time of that snapshot in one private
 * SharedPreferences file, and talks to the site over HTTP to claim a token and to fetch data.
 * refresh is the central path: it throttles unforced calls, checks the app copy and the link,
 * fetches, then forgets the link on a 401, stores a new body, or keeps the old data, and in every
 * case redraws each placed widget. fetch and claim encode their outcome in the returned string,
 * null for a failure and empty for an unlinked token or rejected code, and callers branch on that.
 * The site address comes from a debug system property when it names a local address, otherwise the
 * fixed site.
 */
package com.vallatec.monitor;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Keeps the widget's token and last data, and fetches fresh data from the site.
 */
final class WidgetStore {

    static final String TAG = "MonitorWidget";
    static final String SITE = "https://watch.example";
    private static final String PREFS = "monitor.widget";
    // a debug property may point a build at a site on the emulator's host (10.0.2.2) or this machine
    private static final String EMULATOR_PREFIX = "http://10.0.2.2:";
    private static final String LOCAL_PREFIX = "http://127.0.0.1:";
    private static final String TEST_PROP = "debug.monitorwidget.site";

    // unforced refreshes closer together than this are skipped
    private static final long MIN_GAP_MS = 20_000;
    /**
     * Shared by refreshes on worker and background threads; volatile makes each thread read the
     * latest time. It starts at 0, so the first refresh is never skipped.
     */
    private static volatile long lastTry;

    private WidgetStore() {
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String token(Context c) {
        return prefs(c).getString("token", null);
    }

    static void saveToken(Context c, String t) {
        // a new link drops the previous snapshot
        prefs(c).edit().putString("token", t).remove("last").apply();
    }

    static void forget(Context c) {
        prefs(c).edit().remove("token").remove("last").remove("last_ok").apply();
    }

    static String lastJson(Context c) {
        return prefs(c).getString("last", null);
    }

    /**
     * Whether this phone is linked and the given code is the one it last claimed.
     */
    static boolean alreadyClaimed(Context c, String code) {
        // The claimed code is kept only as its SHA-256 hex digest; requiring a token means that
        // after forget the same code is claimed again rather than treated as linked.
        return token(c) != null
                && sha256(code).equals(prefs(c).getString("claimed_code", ""));
    }

    static void markClaimed(Context c, String code) {
        prefs(c).edit().putString("claimed_code", sha256(code)).apply();
    }

    static long lastOk(Context c) {
        // 0 when no fetch has ever succeeded, or after forget.
        return prefs(c).getLong("last_ok", 0);
    }

    static void saveLast(Context c, String json) {
        prefs(c).edit().putString("last", json)
                .putLong("last_ok", System.currentTimeMillis()).apply();
    }

    static String base() {
        String prop = getprop(TEST_PROP);
        if (prop != null && (prop.startsWith(EMULATOR_PREFIX) || prop.startsWith(LOCAL_PREFIX))
                && prop.indexOf('@') < 0) {
            // only an emulator host or local address without a userinfo part is accepted
            return prop.replaceAll("/+$", "");
        }
        return SITE;
    }

    /** Fetches fresh data and redraws, unless a fetch just ran and this one is not forced. */
    static void refresh(Context c, String why, boolean force) {
        long now = System.currentTimeMillis();
        // Example: lastTry 10 s ago gives 10 000 < 20 000, so the call is skipped but widgets are
        // still redrawn from the stored data. A forced call never skips.
        if (!force && now - lastTry < MIN_GAP_MS) {
            Log.i(TAG, "refresh (" + why + "): skipped, just fetched");
            redraw(c);
            return;
        }
        // Set before the checks, so a refresh that ends unlinked or failed still counts toward the
        // gap.
        lastTry = now;
        if (!Integrity.genuine(c)) {
            redraw(c);
            return;
        }
        String token = token(c);
        if (token == null) {
            Log.i(TAG, "refresh (" + why + "): not linked");
            redraw(c);
            return;
        }
        String json = fetch(token, why);
        // The empty string is fetch's marker for a 401, distinct from null for any other failure.
        if (json != null && json.isEmpty()) {
            // 401: the site unlinked this widget
            forget(c);
        } else if (json != null) {
            saveLast(c, json);
        }
        // redraw even when the fetch failed
        redraw(c);
    }

    /**
     * Runs a refresh on its own thread, only when linked and at least one widget is placed.
     */
    static void refreshInBackground(Context caller, String reason) {
        // The application context is used because the thread may outlive the calling activity.
        Context c = caller.getApplicationContext();
        if (token(c) == null) return;
        AppWidgetManager manager = AppWidgetManager.getInstance(c);
        if (manager == null || manager.getAppWidgetIds(
                new ComponentName(c, MonitorWidget.class)).length == 0) {
            return;
        }
        // Throwable is caught so a failure on this bare thread is only logged instead of ending
        // the app process.
        new Thread(() -> {
            try {
                refresh(c, reason, false);
            } catch (Throwable t) {
                Log.w(TAG, "refresh (" + reason + ") failed: "
                        + t.getClass().getSimpleName());
            }
        }, "monitor-widget-refresh").start();
    }

    static void redraw(Context c) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        if (mgr == null) return;
        int[] ids = mgr.getAppWidgetIds(new ComponentName(c, MonitorWidget.class));
        for (int id : ids) {
            // Each widget gets its own options, so each is rendered for its own placement.
            mgr.updateAppWidget(id, MonitorWidget.render(c, mgr.getAppWidgetOptions(id)));
        }
    }

    /** One GET with the bearer token; returns the body, the empty string when unlinked, or null on a failure. */
    static String fetch(String token, String why) {
        HttpURLConnection conn = null;
        long started = System.currentTimeMillis();
        try {
            // No method is set, so this is a GET.
            conn = (HttpURLConnection) new URL(base() + "/api/widget/data").openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("Accept", "application/json");
            // The request is sent here; a connection failure throws and ends in the catch below.
            int status = conn.getResponseCode();
            long ms = System.currentTimeMillis() - started;
            if (status == 401) {
                Log.i(TAG, "data (" + why + "): HTTP 401, unlinked on the site, " + ms + " ms");
                return "";
            }
            if (status != 200) {
                Log.w(TAG, "data (" + why + "): HTTP " + status + ", keeping the last data, " + ms + " ms");
                return null;
            }
            String body = read(conn);
            Log.i(TAG, "data (" + why + "): HTTP 200, " + body.length() + " bytes, " + ms + " ms");
            return body;
        } catch (Exception e) {
            Log.w(TAG, "data (" + why + ") failed: " + e.getClass().getSimpleName()
                    + ", keeping the last data");
            return null;
        } finally {
            // Runs on every path, including the early 401 and non-200 returns.
            if (conn != null) conn.disconnect();
        }
    }

    static String claim(String code, String device) {
        HttpURLConnection conn = null;
        try {
            JSONObject body = new JSONObject();
            body.put("code", code);
            body.put("device", device);
            // The request body is a JSON object with the code and the device name, sent as UTF-8.
            byte[] out = body.toString().getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(base() + "/api/widget/claim").openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream os = conn.getOutputStream();
            os.write(out);
            os.close();

            int status = conn.getResponseCode();
            Log.i(TAG, "claim: HTTP " + status);
            // Any status other than 400 and 200, such as 500, is treated as unreachable rather
            // than as a rejected code.
            if (status == 400) return ""; // the code was rejected
            if (status != 200) return null;
            JSONObject reply = new JSONObject(read(conn));
            String token = reply.optString("token", null);
            // A reply without a token, or with one lacking the expected prefix, counts as a
            // failure, not a rejection.
            return token != null && token.startsWith("fmw_") ? token : null;
        } catch (Exception e) {
            Log.w(TAG, "claim failed: " + e.getClass().getSimpleName());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, giving 64 characters for the 32-byte
            // digest.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static String read(HttpURLConnection conn) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        // readLine strips line breaks, so a multi-line body is joined without them.
        for (String line; (line = r.readLine()) != null; ) sb.append(line);
        r.close();
        return sb.toString();
    }

    private static String getprop(String name) {
        try {
            // Runs the getprop command; an exception or empty output gives null, and base then
            // uses the fixed site.
            Process p = Runtime.getRuntime().exec(new String[]{"getprop", name});
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            try {
                String v = r.readLine();
                return v == null || v.trim().isEmpty() ? null : v.trim();
            } finally {
                r.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
