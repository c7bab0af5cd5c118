package com.vallatec.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.vallatec.apkupdate.ApkUpdater;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.SiteStandIn;

/** Job 5: ApkUpdater asks the feed with the stored token and leads to the update page. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private HttpServer site;

    /** The feed answers {version} to token upd_1; the app holds {token}. */
    private void setUp(long version, String token) throws Exception {
        if (site != null) site.stop(0);
        site = SiteStandIn.start(0, "{}", "upd_1", version);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.vallatec.apkupdate.FEED_URL",
                        "http://127.0.0.1:" + site.getAddress().getPort() + "/api/app/update");
        app.getSharedPreferences("apk_update", Context.MODE_PRIVATE).edit().putString("token", token).commit();
    }

    @After
    public void stopSite() {
        if (site != null) site.stop(0);
    }

    /** Waits for the update check that onAppOpen started. */
    private static void checked() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("apk-update-check")) t.join(10_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity opened and resumed before the token arrives: its own check finds none. */
    private static ActivityController<MainActivity> opened() throws InterruptedException {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        checked();
        return main;
    }

    @Test
    public void newerVersionInBackgroundNotifies_tapOpensUpdatePage() throws Exception {
        ActivityController<MainActivity> main = opened().pause();
        setUp(8, "upd_1");
        ApkUpdater.onAppOpen(main.get());
        checked();
        Notification n = shadowOf(nm).getNotification("app_update", 1);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.vallatec.monitor://update", tap.getDataString());
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://monitor.example/app-update",
                shadowOf(opened.getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void newerVersionInFrontOpensUpdateLink() throws Exception {
        ActivityController<MainActivity> main = opened();
        setUp(8, "upd_1");
        ApkUpdater.onAppOpen(main.get());
        checked();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("com.vallatec.monitor://update", open.getDataString());
    }

    @Test
    public void sameVersionOrRefusedTokenDoesNothing() throws Exception {
        ActivityController<MainActivity> main = opened();
        setUp(7, "upd_1");
        ApkUpdater.onAppOpen(main.get());
        checked();
        setUp(8, "upd_other");
        ApkUpdater.onAppOpen(main.get());
        checked();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
