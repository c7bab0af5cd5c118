package com.vallatec.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SiteStandIn;

/** Jobs 10 and 12: the link screen, and behind the integrity check WidgetStore and WidgetWorker. */
@RunWith(RobolectricTestRunner.class)
public class WidgetLinkTest {

    static final String FLEET = "{\"pcs\":[{\"name\":\"Desk\",\"status\":\"ok\"}]}";
    static final String REFUSAL = "This copy of the app has been changed, so it can't link the widget. "
            + "Please download it again from watch.example/android.";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer site;

    /** Points WidgetStore at {base} through the getprop stand-in. */
    static void siteAt(String base) throws Exception {
        Files.write(Paths.get(System.getenv("GETPROP_FILE")),
                ("debug.monitorwidget.site=" + base + "\n").getBytes("UTF-8"));
    }

    /**
     * Starts WorkManager as the manifest's start-up provider does on a device, which Robolectric
     * doesn't run; a new one each test, since WorkManager's instance outlives the test's app.
     * Robolectric leaves the app's process name unset, so the default process is named.
     */
    static void startWorkManager(Application app) {
        Configuration config = new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor())));
    }

    static String closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    @Before
    public void startSite() throws Exception {
        startWorkManager(app);
        site = SiteStandIn.start(0, FLEET, "upd_1", 1, "CODE_abcdef1234", "CODE_other5678");
        siteAt("http://127.0.0.1:" + site.getAddress().getPort());
    }

    @After
    public void stopSite() {
        site.stop(0);
    }

    private String linkScreen(String link) {
        WidgetLinkActivity screen = Robolectric.buildActivity(WidgetLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        return ((TextView) screen.findViewById(R.id.link_status)).getText().toString();
    }

    @Test
    public void linkScreenShowsRefusalAndClaimsNothing() {
        assertEquals(REFUSAL, linkScreen("com.vallatec.monitor://widget-link?code=CODE_abcdef1234"));
        assertEquals(REFUSAL, linkScreen("com.vallatec.monitor://widget-link"));
        assertNull(WidgetStore.token(app));
        assertTrue(WidgetStore.claim("CODE_abcdef1234", "Phone").startsWith("fmw_"));
    }

    @Test
    public void claimOnceThenRejected_unreachableIsNull_claimedCodeRemembered() throws Exception {
        String token = WidgetStore.claim("CODE_abcdef1234", "Phone");
        assertTrue(token.startsWith("fmw_"));
        assertEquals("", WidgetStore.claim("CODE_abcdef1234", "Phone"));
        assertEquals("", WidgetStore.claim("CODE_unknown0000", "Phone"));

        WidgetStore.saveToken(app, token);
        WidgetStore.markClaimed(app, "CODE_abcdef1234");
        assertTrue(WidgetStore.alreadyClaimed(app, "CODE_abcdef1234"));
        assertFalse(WidgetStore.alreadyClaimed(app, "CODE_other5678"));

        siteAt(closedPort());
        assertNull(WidgetStore.claim("CODE_other5678", "Phone"));
    }

    @Test
    public void fetchAnswersFleet_emptyOn401_nullWhenUnreachable_forgetClears() throws Exception {
        String token = WidgetStore.claim("CODE_abcdef1234", "Phone");
        assertEquals(FLEET, WidgetStore.fetch(token, "test"));
        assertEquals("", WidgetStore.fetch("fmw_unknown", "test"));
        siteAt(closedPort());
        assertNull(WidgetStore.fetch(token, "test"));

        WidgetStore.saveToken(app, token);
        WidgetStore.saveLast(app, FLEET);
        WidgetStore.forget(app);
        assertNull(WidgetStore.token(app));
        assertNull(WidgetStore.lastJson(app));
        assertEquals(0, WidgetStore.lastOk(app));
    }

    @Test
    public void siteOverrideTakesOnlyLocalOrEmulatorHostWithoutUserinfo() throws Exception {
        siteAt("http://127.0.0.1:5000//");
        assertEquals("http://127.0.0.1:5000", WidgetStore.base());
        siteAt("http://127.0.0.1:5000@evil.example");
        assertEquals(WidgetStore.SITE, WidgetStore.base());
        siteAt("http://evil.example:5000");
        assertEquals(WidgetStore.SITE, WidgetStore.base());
    }

    @Test
    public void refreshNowWorkRunsToSuccess() throws Exception {
        WidgetWorker.refreshNow(app);
        WorkInfo.State state = null;
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle(); // WorkManager finishes its work on the main thread
            state = WorkManager.getInstance(app).getWorkInfosForUniqueWork("monitor-widget-now").get().get(0).getState();
            if (state.isFinished()) break;
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state);
    }
}
