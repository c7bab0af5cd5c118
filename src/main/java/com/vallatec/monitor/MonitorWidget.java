package com.vallatec.monitor;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The home-screen widget: a header with the overall status (also the refresh tap target),
 * then one row per PC, office and server from the last saved snapshot, with a "+N more"
 * line for whatever doesn't fit. Text sizes follow the space the launcher gives it.
 */
public class MonitorWidget extends AppWidgetProvider {

    /**
     * Must match the action set on the header's refresh intent in render, or onReceive passes the
     * tap to the default handling.
     */
    static final String ACTION_REFRESH = "com.vallatec.monitor.WIDGET_REFRESH";

    /**
     * ARGB colors, as setTextColor and ForegroundColorSpan take them.
     */
    static final int AMBER = 0xFFF59E0B;
    static final int FLAME = 0xFFF97316;
    static final int GREEN = 0xFF22C55E;
    static final int GREY = 0xFF8A8A8A;
    static final int MUTED = 0xFFA3A3A3;
    static final int RED = 0xFFEF4444;
    static final int TEXT = 0xFFF3F4F6;

    /** Past this, a saved snapshot is dated instead of passed off as live status. */
    static final long STALE_MS = 60L * 60 * 1000;
    /** Temperature thresholds for red and amber readings. */
    static final int HOT = 90;
    /**
     * A reading of 90 or more is red, 80 to 89 amber, anything lower green.
     */
    static final int WARM = 80;

    // Fixed layout order; anything beyond these eight rolls into a "+N more" line.
    static final int[] ROWS = {
        R.id.w_r1, R.id.w_r2, R.id.w_r3, R.id.w_r4,
        R.id.w_r5, R.id.w_r6, R.id.w_r7, R.id.w_r8,
    };
    /**
     * Parallel to ROWS: index i in all three arrays is the same row, so all three must keep the
     * same length and order.
     */
    static final int[] NAMES = {
        R.id.w_n1, R.id.w_n2, R.id.w_n3, R.id.w_n4,
        R.id.w_n5, R.id.w_n6, R.id.w_n7, R.id.w_n8,
    };
    static final int[] VALUES = {
        R.id.w_v1, R.id.w_v2, R.id.w_v3, R.id.w_v4,
        R.id.w_v5, R.id.w_v6, R.id.w_v7, R.id.w_v8,
    };

    /** First widget placed: start the periodic refresh. */
    @Override
    public void onEnabled(Context context) {
        WidgetWorker.schedule(context);
    }

    /** Last widget removed: stop the periodic refresh. */
    @Override
    public void onDisabled(Context context) {
        WidgetWorker.cancel(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) {
            // Draws the saved snapshot at the size the launcher reports for each widget id.
            manager.updateAppWidget(id, render(context, manager.getAppWidgetOptions(id)));
        }
        // Scheduled again on every update, not only when the first widget is placed.
        WidgetWorker.schedule(context);
        // Show the cached snapshot now, then fetch fresh data without blocking this callback.
        WidgetWorker.refreshNow(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(
        Context context,
        AppWidgetManager manager,
        int id,
        Bundle opts
    ) {
        // A failed redraw on resize is logged by exception class only, and the widget keeps its
        // previous drawing.
        try {
            manager.updateAppWidget(id, render(context, opts));
        } catch (Exception e) {
            Log.w("MonitorWidget", "widget resize draw failed: " + e.getClass().getSimpleName());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_REFRESH.equals(intent.getAction())) {
            super.onReceive(context, intent);
            return;
        }
        // The receiver stays alive past onReceive until finish is called. Both paths below call it
        // exactly once.
        final PendingResult pending = goAsync();
        // The application context is used because the thread outlives this receiver call.
        final Context app = context.getApplicationContext();
        // Refresh off the main thread; goAsync keeps the receiver alive until it finishes.
        new Thread(() -> {
            try {
                WidgetStore.refresh(app, "tap", false);
            } catch (Throwable t) {
                try {
                    Log.w("MonitorWidget", "refresh (tap) failed: " + t.getClass().getSimpleName());
                } finally {
                    pending.finish();
                }
                return;
            }
            pending.finish();
        }, "monitor-widget-tap").start();
    }

    static RemoteViews render(Context context, Bundle opts) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.monitor_widget);
        // Checks run in order: an altered copy, then no link token, then no snapshot. The first
        // match decides the message.
        boolean genuine = Integrity.genuine(context);
        String token = WidgetStore.token(context);
        String json = WidgetStore.lastJson(context);

        // Every row starts hidden; only the rows filled below are made visible.
        for (int row : ROWS) views.setViewVisibility(row, View.GONE);
        views.setTextViewText(R.id.w_status, "");
        views.setTextColor(R.id.w_status, FLAME);

        String open = "/";
        List<Row> rows = new ArrayList<>();
        Msg msg = null;
        int more = 0;

        if (!genuine) {
            msg = new Msg("This copy was changed", "Download Flaming Monitor again", "Get the app");
            open = "/android";
        } else if (token == null) {
            msg = new Msg(
                "Your PCs at a glance",
                "Online and temps for each PC",
                "Link this phone"
            );
            open = "/android/widget";
            views.setTextViewText(R.id.w_status, "Not linked");
        } else if (json == null) {
            // No snapshot yet, so nothing is claimed about the PCs.
            msg = new Msg("Loading your PCs…", "Tap Refresh if this stays", null);
            views.setTextViewText(R.id.w_status, "Refresh");
        } else {
            try {
                JSONObject fleet = new JSONObject(json);
                String web = fleet.optString("open_url", "");
                // Dropping 33 characters keeps the prefix's trailing slash, so the result is a
                // path starting with "/". Any other address opens the root.
                open = web.startsWith("https://temps.examplecorp.example/")
                    ? web.substring(33)
                    : "/";

                long last = WidgetStore.lastOk(context);
                // The time of the last good fetch wins. The snapshot's own "updated" stamp is used
                // only when there is none.
                if (last == 0) last = parseUtc(fleet.optString("updated", ""));
                // An unknown time (0) or one over an hour old (3,600,000 ms) counts as stale.
                boolean stale = last == 0 || System.currentTimeMillis() - last > STALE_MS;

                rows = rows(fleet, stale);
                // Count of items the snapshot left out. It feeds the "+N more" line.
                more = fleet.optInt("more", 0);

                // A stale snapshot shows its age in amber; tapping the header retries.
                if (stale) {
                    views.setTextViewText(R.id.w_status, last == 0 ? "Refresh" : "From " + when(last));
                    views.setTextColor(R.id.w_status, AMBER);
                } else {
                    views.setTextViewText(R.id.w_status, status(fleet) + " · " + when(last));
                }

                if (rows.isEmpty()) {
                    msg = new Msg("No PCs yet", "Add one and it shows here", "Add a PC");
                }
            } catch (Exception e) {
                // Malformed JSON lands here. Any rows gathered before the failure are dropped
                // below, because a message is set.
                msg = new Msg("Can't show your PCs", null, "Open Flaming Monitor");
            }
        }

        // A message replaces the rows entirely.
        Fit f = Fit.choose(opts, rows, more > 0 ? 1 : 0);
        if (msg != null) {
            rows = new ArrayList<>();
            msg.draw(context, views, f);
            Log.i(
                "MonitorWidget",
                "widget box " + f.width + "x" + f.height + " dp: message, " + msg.step + " text"
            );
        } else {
            // The message body is hidden whenever rows are shown.
            views.setViewVisibility(R.id.w_body, View.GONE);
        }

        if (msg == null) {
            // Trim to the rows the box holds, with a "+N more" line for the rest.
            rows = fit(rows, more, Math.min(ROWS.length, f.maxRows));
        }

        // Only the shown rows are resized. Hidden rows keep their previous size.
        f.apply(views, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            views.setViewVisibility(ROWS[i], View.VISIBLE);
            views.setTextViewText(NAMES[i], rows.get(i).name);
            views.setTextViewText(VALUES[i], rows.get(i).values);
        }

        if (msg == null) Log.i(
            "MonitorWidget",
            "widget box " + f.width + "x" + f.height + " dp: " + f.step + " text, " +
                rows.size() + " rows"
        );

        // FLAG_UPDATE_CURRENT makes the existing PendingIntent carry the latest open path.
        views.setOnClickPendingIntent(
            R.id.widget_root,
            PendingIntent.getActivity(
                context,
                0,
                MainActivity.openPath(context, open),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            )
        );

        // The header becomes a refresh button only for a genuine, linked copy.
        if (genuine && token != null) {
            Intent refresh = new Intent(context, MonitorWidget.class).setAction(ACTION_REFRESH);
            views.setOnClickPendingIntent(
                R.id.w_status,
                PendingIntent.getBroadcast(
                    context,
                    1,
                    refresh,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                )
            );
        }
        return views;
    }

    /**
     * Order is PCs, then office, then servers. Trimming drops from the end, so servers go first.
     */
    static List<Row> rows(JSONObject fleet, boolean stale) {
        List<Row> rows = new ArrayList<>();

        JSONArray pcs = fleet.optJSONArray("pcs");
        // A missing array adds nothing, and entries that aren't objects are skipped.
        for (int i = 0; pcs != null && i < pcs.length(); i++) {
            JSONObject pc = pcs.optJSONObject(i);
            if (pc == null) continue;
            String pcStatus = pc.optString("status", "offline");
            // A dated snapshot must not read as live: both the status dot and the temps go.
            rows.add(new Row(
                name(pc.optString("name", "PC"), false, stale ? GREY : dot(pcStatus)),
                pcValues(pc, pcStatus, stale)
            ));
        }

        // The office comes after the PCs: its name, then its summary tinted by problem count.
        JSONObject office = fleet.optJSONObject("office");
        if (office != null) {
            // Problems are attention plus offline counts. Any problem turns the summary amber.
            int problems = office.optInt("attention", 0) + office.optInt("offline", 0);
            rows.add(new Row(
                plain(office.optString("name", "Office"), TEXT),
                stale ? "" : plain(
                    office.optString("summary", ""),
                    problems > 0 ? AMBER : GREEN
                )
            ));
        }

        JSONArray servers = fleet.optJSONArray("servers");
        for (int i = 0; servers != null && i < servers.length(); i++) {
            JSONObject srv = servers.optJSONObject(i);
            if (srv == null) continue;
            String srvStatus = srv.optString("status", "offline");
            // Servers show a one-line health summary instead of temps.
            rows.add(new Row(
                name(srv.optString("name", "Server"), true, stale ? GREY : dot(srvStatus)),
                serverValues(srv, srvStatus, stale)
            ));
        }
        return rows;
    }

    static CharSequence pcValues(JSONObject pc, String pcStatus, boolean stale) {
        if (stale) return "";
        // An offline PC shows its note, or "offline" without one.
        if ("offline".equals(pcStatus)) {
            return plain(pc.optString("note", "offline"), GREY);
        }

        SpannableStringBuilder v = new SpannableStringBuilder();
        temp(v, "CPU", pc, "cpu_temp");
        temp(v, "GPU", pc, "gpu_temp");
        // Temperatures win over the warning note, so a warning PC with readings shows only the
        // readings.
        if (v.length() > 0) return v;

        if ("warning".equals(pcStatus)) {
            String note = pc.optString("note", "");
            return plain(note.isEmpty() ? "needs a look" : note, AMBER);
        }
        return plain("online", GREEN);
    }

    static CharSequence serverValues(JSONObject srv, String srvStatus, boolean stale) {
        if (stale) return "";
        if ("offline".equals(srvStatus)) {
            return plain(srv.optString("note", "offline"), GREY);
        }
        // Collapses runs of whitespace around each middle dot, so "a   ·  b" becomes "a · b".
        String info = srv.optString("info", "").replaceAll("\\s+·\\s+", " · ").trim();
        if ("warning".equals(srvStatus)) {
            // A warning server with no info falls back to its note, then to "needs a look".
            return plain(
                info.isEmpty() ? srv.optString("note", "needs a look") : info,
                AMBER
            );
        }
        return plain(info.isEmpty() ? "online" : info, GREEN);
    }

    static String status(JSONObject fleet) {
        int total = 0, warn = 0, down = 0;
        // Counts PCs and servers together.
        for (String key : new String[] {"pcs", "servers"}) {
            JSONArray items = fleet.optJSONArray(key);
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                total++;
                // Any status besides "warning" and "ok" counts as offline, including a missing
                // one.
                String st = item.optString("status", "offline");
                if ("warning".equals(st)) warn++;
                else if (!"ok".equals(st)) down++;
            }
        }
        if (total == 0) return "No PCs";
        if (warn == 0 && down == 0) return "All up";
        List<String> parts = new ArrayList<>();
        if (warn > 0) parts.add(warn + (warn == 1 ? " needs a look" : " need a look"));
        if (down > 0) parts.add(down + " offline");
        // Example: one warning and two down gives "1 needs a look · 2 offline".
        return TextUtils.join(" · ", parts);
    }

    static List<Row> fit(List<Row> rows, int more, int slots) {
        // Returns the same list when nothing needs trimming or counting.
        if (rows.size() <= slots && more == 0) return rows;
        // Every row fits: use a spare line for the count the server left out.
        if (rows.size() < slots && more > 0) {
            List<Row> out = new ArrayList<>(rows);
            out.add(new Row(plain("+" + more + " more", MUTED), ""));
            return out;
        }
        // At least one row is always kept, so with 0 or 1 slots the result is two lines. Example:
        // 7 rows, 5 slots, more 3 keeps 4 rows plus "+6 more".
        int keep = Math.max(2, slots) - 1;
        List<Row> out = new ArrayList<>(rows.subList(0, Math.min(rows.size(), keep)));
        out.add(new Row(plain("+" + (rows.size() - out.size() + more) + " more", MUTED), ""));
        return out;
    }

    static int dot(String s) {
        if ("ok".equals(s)) return GREEN;
        if ("warning".equals(s)) return AMBER;
        return GREY;
    }

    static final class Row {
        final CharSequence name;
        final CharSequence values;

        Row(CharSequence name, CharSequence values) {
            this.name = name;
            this.values = values;
        }
    }

    /**
     * Text sizes for the rows layout, largest step first. Columns: name, value, header,
     * status, row gap. Sizes are sp, box measurements dp.
     */
    static final class Fit {
        /** Space the layout keeps around the content, dp. */
        static final float PAD = 26f;
        /** Line height as a multiple of the text size. */
        static final float LINE = 1.45f;
        /** Estimated width per character per unit of text size. */
        static final float CHAR_VALUE = 0.55f;
        static final float CHAR_NAME = 0.52f;
        /** Minimum header line height, dp. */
        static final float ICON = 20f;

        /**
         * The row layout depends on this column order, and steps must run from largest to
         * smallest.
         */
        static final float[][] STEPS = {
            {17f, 16f, 17f, 14f, 8f}, // name, value, header, status, gap
            {14f, 13f, 14f, 12f, 6f},
            {12f, 11f, 12f, 11f, 3f},
        };
        static final String[] STEP_NAMES = {"large", "normal", "small"};

        /**
         * Unlimited unless choose finds that even the smallest step overflows the height.
         */
        int maxRows = Integer.MAX_VALUE;

        float name;
        float value;
        float header;
        float status;
        String step = "small";
        float gap;
        /** Box reported by the launcher, dp. */
        int width;
        int height;

        /**
         * Picks the largest step whose longest name and value fit the width and whose rows
         * fit the height. If even the smallest step is too tall, limits the row count.
         */
        static Fit choose(Bundle opts, List<Row> rows, int more) {
            // Uses the narrowest reported width and the tallest reported height. Missing or zero
            // values fall back to 250 x 110 dp.
            int width = opts == null ? 0 : opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
            int height = opts == null ? 0 : opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
            if (width <= 0) width = 250;
            if (height <= 0) height = 110;
            // Names are never assumed shorter than six characters.
            int longestName = 6, longestValue = 0;
            for (Row r : rows) {
                longestName = Math.max(longestName, r.name.length());
                longestValue = Math.max(longestValue, r.values.length());
            }
            int count = rows.size() + more;
            float innerHeight = height - PAD;
            float innerWidth = width - PAD;

            Fit out = new Fit();
            out.width = width;
            out.height = height;
            for (int i = 0; i < STEPS.length; i++) {
                float[] step = STEPS[i];
                float rowHeight = step[0] * LINE + step[4];
                float headerHeight = Math.max(ICON, step[2] * LINE) + 12f;
                // Example: a 10-character name and a 17-character value at the large step need
                // 88.4 + 10 + 149.6 = 248 dp. That exceeds the default inner width of 224.
                float neededWidth = longestName * CHAR_NAME * step[0] + 10f + longestValue * CHAR_VALUE * step[1];
                // The smallest step is always accepted, even if too big, so out is never left
                // unsized.
                if (i == STEPS.length - 1 ||
                        (headerHeight + count * rowHeight <= innerHeight && neededWidth <= innerWidth)) {
                    out.step = STEP_NAMES[i];
                    out.name = step[0];
                    out.value = step[1];
                    out.header = step[2];
                    out.status = step[3];
                    out.gap = step[4];
                    if (headerHeight + count * rowHeight > innerHeight) {
                        // Example at the default box: inner height 84, header 32, row 20.4 gives
                        // (84 - 32) / 20.4 = 2.5, floored to 2. Never fewer than 2.
                        out.maxRows = Math.max(2, (int) ((innerHeight - headerHeight) / rowHeight));
                    }
                    break;
                }
            }
            return out;
        }

        // Applies the chosen sizes to the header and the shown rows.
        void apply(RemoteViews views, int shown) {
            views.setTextViewTextSize(R.id.w_app, TypedValue.COMPLEX_UNIT_SP, header);
            views.setTextViewTextSize(R.id.w_status, TypedValue.COMPLEX_UNIT_SP, status);
            for (int i = 0; i < shown; i++) {
                views.setTextViewTextSize(NAMES[i], TypedValue.COMPLEX_UNIT_SP, name);
                views.setTextViewTextSize(VALUES[i], TypedValue.COMPLEX_UNIT_SP, value);
            }
        }
    }

    /**
     * Full-widget message (setup, loading, empty, error) in place of the rows: a title,
     * an optional line and an optional action button, sized to the box.
     */
    static final class Msg {
        final String title;
        final String line;  // nullable
        final String action; // nullable

        /** One step: {title, line, action, action horizontal pad, action vertical pad}. */
        static final float[][] STEPS = {
            {34f, 21f, 24f, 34f, 18f},
            {28f, 18f, 20f, 28f, 14f},
            {22f, 15f, 16f, 22f, 10f},
            {18f, 13f, 14f, 18f, 8f},
            {15f, 12f, 13f, 14f, 6f},
        };
        static final String[] STEP_NAMES = {"huge", "extra large", "large", "normal", "small"};
        // Name of the chosen step, for the log.
        String step = "small";

        Msg(String title, String line, String action) {
            this.title = title;
            this.line = line;
            this.action = action;
        }

        /** Largest step whose stacked text and button fit the box; the smallest is the fallback. */
        void draw(Context context, RemoteViews views, Fit fit) {
            float width = fit.width - Fit.PAD;
            // Space left below the header, sized with the header text from the chosen row step.
            float height = fit.height - Fit.PAD - (Math.max(Fit.ICON, fit.header * Fit.LINE) + 12f);
            float[] step = STEPS[STEPS.length - 1];
            boolean hasLine = line != null;
            for (int index = 0; index < STEPS.length; index++) {
                float[] candidate = STEPS[index];
                if (index == STEPS.length - 1 ||
                        (height(candidate, hasLine, true) <= height * (index < 2 ? 0.6f : 1f) &&
                        width(candidate) <= width)) {
                    step = candidate;
                    this.step = STEP_NAMES[index];
                    break;
                }
            }
            // The optional line is the first thing dropped when the whole stack doesn't fit.
            if (hasLine && height(step, true, true) > height) {
                hasLine = false;
            }
            // With a button and no room for both, the title gives way.
            boolean showTitle = action == null || height(step, false, true) <= height;
            views.setViewVisibility(R.id.w_body, View.VISIBLE);
            views.setViewVisibility(R.id.w_msg, showTitle ? View.VISIBLE : View.GONE);
            views.setTextViewText(R.id.w_msg, title);
            views.setTextViewTextSize(R.id.w_msg, TypedValue.COMPLEX_UNIT_SP, step[0]);

            views.setViewVisibility(R.id.w_sub, hasLine ? View.VISIBLE : View.GONE);
            if (hasLine) {
                views.setTextViewText(R.id.w_sub, line);
                views.setTextViewTextSize(R.id.w_sub, TypedValue.COMPLEX_UNIT_SP, step[1]);
            }

            views.setViewVisibility(R.id.w_action, action == null ? View.GONE : View.VISIBLE);
            if (action != null) {
                float density = context.getResources().getDisplayMetrics().density;
                int horizontal = Math.round(step[3] * density);
                int vertical = Math.round(step[4] * density);
                views.setTextViewText(R.id.w_action, action);
                views.setTextViewTextSize(R.id.w_action, TypedValue.COMPLEX_UNIT_SP, step[2]);
                views.setViewPadding(R.id.w_action, horizontal, vertical, horizontal, vertical);
            }
        }

        private float height(float[] step, boolean hasLine, boolean hasTitle) {
            float stacked = hasTitle ? step[0] * Fit.LINE : 0f;
            if (hasLine) stacked += step[1] * Fit.LINE + 4f;
            if (action != null) {
                // The button is one text line plus 12 dp, plus its padding above and below.
                // Example at the small step with everything: 21.75 + 21.4 + 42.85 = 86 dp.
                stacked += step[2] * Fit.LINE + 12f + step[4] * 2f;
            }
            return stacked;
        }

        private float width(float[] step) {
            // Rough per-character estimates; overflow is ellipsized by the launcher.
            float width = title.length() * 0.58f * step[0];
            if (line != null) width = Math.max(width, line.length() * 0.52f * step[1]);
            if (action != null) {
                // Button width includes its horizontal padding on both sides.
                width = Math.max(width, action.length() * 0.58f * step[2] + step[3] * 2f);
            }
            return width;
        }
    }

    private static void temp(SpannableStringBuilder v, String label, JSONObject pc, String key) {
        // Absent keys and JSON null are skipped. A non-numeric value reads as 0.
        if (!pc.has(key) || pc.isNull(key)) return;
        int celsius = pc.optInt(key);
        if (v.length() > 0) span(v, " · ", GREY);
        span(v, label + " " + celsius + "°", celsius >= HOT ? RED : celsius >= WARM ? AMBER : GREEN);
    }

    /** A PC or server name: status-tinted dot, the name, optionally (server) a smaller grey tag. */
    private static CharSequence name(String n, boolean serverTag, int dotColor) {
        SpannableStringBuilder name = new SpannableStringBuilder();
        span(name, "● ", dotColor);
        span(name, n, TEXT);
        if (serverTag) {
            int start = name.length();
            span(name, "  server", GREY);
            // The smaller size covers the two leading spaces as well as the tag.
            name.setSpan(new RelativeSizeSpan(0.8f), start, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return name;
    }

    private static CharSequence plain(String text, int color) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        span(out, text, color);
        return out;
    }

    private static void span(SpannableStringBuilder b, String s, int color) {
        int start = b.length();
        b.append(s);
        // Exclusive on both ends, so text appended later does not take on this color.
        b.setSpan(new ForegroundColorSpan(color), start, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Date-aware: same day is just a time, anything else leads with the weekday. */
    static String when(long epochMs) {
        Date d = new Date(epochMs);
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(d);
        // Compared in the device's default time zone. Any earlier day, however old, shows only a
        // weekday, like "Mon 3:05 pm".
        boolean today =
            now.get(Calendar.YEAR) == then.get(Calendar.YEAR) &&
            now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        // English locale keeps weekday and am/pm text the same on every device.
        SimpleDateFormat f = new SimpleDateFormat(today ? "h:mm a" : "EEE h:mm a", Locale.ENGLISH);
        return f.format(d).replace("AM", "am").replace("PM", "pm");
    }

    static long parseUtc(String iso) {
        try {
            // Accepts only whole seconds with a literal Z. Anything else, including empty, returns
            // 0, which render treats as an unknown time.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(iso).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
