package com.vallatec.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 11 and 12: placing the widget, its schedule, and behind the check what render draws. */
@RunWith(RobolectricTestRunner.class)
public class MonitorWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> lines(List<MonitorWidget.Row> rows) {
        List<String> out = new ArrayList<>();
        for (MonitorWidget.Row r : rows) out.add(r.name + " | " + r.values);
        return out;
    }

    @Test
    public void placedWidgetDrawsRefusalAndOpensAndroidPage() {
        WidgetLinkTest.startWorkManager(app);
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MonitorWidget.class, R.layout.monitor_widget);
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertEquals("This copy was changed", text(widget, R.id.w_msg));
        assertEquals("Get the app", text(widget, R.id.w_action));
        widget.findViewById(R.id.widget_root).performClick();
        assertEquals("/android", shadowOf(app).getNextStartedActivity().getStringExtra(MainActivity.EXTRA_PATH));
    }

    @Test
    public void periodicWorkEnqueuedKeptAndCancelled() throws Exception {
        WidgetLinkTest.startWorkManager(app);
        MonitorWidget widget = new MonitorWidget();
        widget.onEnabled(app);
        WorkInfo first = WorkManager.getInstance(app).getWorkInfosForUniqueWork("monitor-widget-periodic").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, first.getState());
        widget.onUpdate(app, AppWidgetManager.getInstance(app), new int[0]);
        List<WorkInfo> kept = WorkManager.getInstance(app).getWorkInfosForUniqueWork("monitor-widget-periodic").get();
        assertEquals(first.getId(), kept.get(0).getId());
        widget.onDisabled(app);
        assertEquals(WorkInfo.State.CANCELLED,
                WorkManager.getInstance(app).getWorkInfosForUniqueWork("monitor-widget-periodic").get().get(0).getState());
    }

    @Test
    public void rowsListPcsOfficeServers_onlyNamesWhenStale() throws Exception {
        JSONObject fleet = new JSONObject("{\"pcs\":[{\"name\":\"Desk\",\"status\":\"ok\",\"cpu_temp\":55,\"gpu_temp\":91},"
                + "{\"name\":\"Lab\",\"status\":\"offline\"},{\"name\":\"Den\",\"status\":\"warning\"}],"
                + "\"office\":{\"name\":\"HQ\",\"summary\":\"3 PCs\",\"attention\":1},"
                + "\"servers\":[{\"name\":\"NAS\",\"status\":\"ok\",\"info\":\"disk   ·  92%\"}]}");
        assertEquals(List.of("● Desk | CPU 55° · GPU 91°", "● Lab | offline", "● Den | needs a look",
                "HQ | 3 PCs", "● NAS  server | disk · 92%"), lines(MonitorWidget.rows(fleet, false)));
        assertEquals(List.of("● Desk | ", "● Lab | ", "● Den | ", "HQ | ", "● NAS  server | "),
                lines(MonitorWidget.rows(fleet, true)));
    }

    @Test
    public void statusCountsPcsAndServers() throws Exception {
        assertEquals("All up", MonitorWidget.status(new JSONObject("{\"pcs\":[{\"status\":\"ok\"}],\"servers\":[{\"status\":\"ok\"}]}")));
        assertEquals("1 needs a look · 2 offline", MonitorWidget.status(new JSONObject(
                "{\"pcs\":[{\"status\":\"ok\"},{\"status\":\"warning\"},{}],\"servers\":[{\"status\":\"down\"}]}")));
        assertEquals("No PCs", MonitorWidget.status(new JSONObject("{}")));
    }

    @Test
    public void fitAddsMoreLine() {
        List<MonitorWidget.Row> seven = new ArrayList<>();
        for (int i = 1; i <= 7; i++) seven.add(new MonitorWidget.Row("pc" + i, ""));
        List<MonitorWidget.Row> trimmed = MonitorWidget.fit(seven, 3, 5);
        assertEquals(5, trimmed.size());
        assertEquals("+6 more", trimmed.get(4).name.toString());
        List<MonitorWidget.Row> three = seven.subList(0, 3);
        assertEquals("+2 more", MonitorWidget.fit(three, 2, 5).get(3).name.toString());
        assertSame(three, MonitorWidget.fit(three, 0, 5));
        assertEquals(List.of("pc1 | ", "+2 more | "), lines(MonitorWidget.fit(three, 0, 0)));
    }

    @Test
    public void fitChoosesLargeStepForBigBox_limitsRowsInSmallOne() {
        List<MonitorWidget.Row> rows = Collections.nCopies(5, new MonitorWidget.Row("Desk", "CPU 50°"));
        Bundle big = new Bundle();
        big.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 400);
        big.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 400);
        MonitorWidget.Fit large = MonitorWidget.Fit.choose(big, rows, 0);
        assertEquals("large", large.step);
        assertEquals(Integer.MAX_VALUE, large.maxRows);
        MonitorWidget.Fit small = MonitorWidget.Fit.choose(null, rows, 0);
        assertEquals("small", small.step);
        assertEquals(2, small.maxRows);
    }

    @Test
    public void msgDropsLineThenTitleAsBoxShrinks() {
        int[][] boxes = {{400, 300, View.VISIBLE, View.VISIBLE}, {400, 128, View.VISIBLE, View.GONE},
            {400, 100, View.GONE, View.GONE}};
        for (int[] box : boxes) {
            MonitorWidget.Fit fit = new MonitorWidget.Fit();
            fit.width = box[0];
            fit.height = box[1];
            fit.header = 12f;
            RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.monitor_widget);
            new MonitorWidget.Msg("This copy was changed", "Download Flaming Monitor again", "Get the app")
                    .draw(app, views, fit);
            View drawn = views.apply(app, null);
            assertEquals("title " + box[1], box[2], drawn.findViewById(R.id.w_msg).getVisibility());
            assertEquals("line " + box[1], box[3], drawn.findViewById(R.id.w_sub).getVisibility());
            assertEquals(View.VISIBLE, drawn.findViewById(R.id.w_action).getVisibility());
        }
    }

    @Test
    public void parseUtcReadsWholeSecondsZOnly() {
        assertEquals(1767323045000L, MonitorWidget.parseUtc("2026-01-02T03:04:05Z"));
        assertEquals(0, MonitorWidget.parseUtc("2026-01-02T03:04:05.123Z"));
        assertEquals(0, MonitorWidget.parseUtc(""));
    }
}
