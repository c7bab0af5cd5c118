package com.vallatec.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 1-4: opening the app, in-app paths, FleetApp.info and FleetApp.setUpdateToken. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static String loaded(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void launcherStartsBridgeWithPluginsAndLoadsSite() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        for (String plugin : new String[] {"FleetApp", "FleetPush", "MonitorWidgetRefresh", "ApkUpdate"}) {
            assertTrue(plugin, activity.getBridge().getPlugin(plugin) != null);
        }
        assertEquals("https://monitor.example", loaded(activity));
    }

    @Test
    public void inAppPathsOpenOnNewAndRunningActivity_foreignPathsDoNot() {
        ActivityController<MainActivity> tapped = Robolectric.buildActivity(
                MainActivity.class, MainActivity.openPath(app, "/fleet/3")).setup();
        assertEquals("https://monitor.example/fleet/3", loaded(tapped.get()));
        assertEquals("https://monitor.example", loaded(tapped.recreate().get()));

        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        running.newIntent(MainActivity.openPath(app, "/fleet/4"));
        assertEquals("https://monitor.example/fleet/4", loaded(running.get()));
        running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.vallatec.monitor://update")));
        assertEquals("https://monitor.example/app-update", loaded(running.get()));

        for (String path : new String[] {"https://evil.example", "//x", "/a\\b"}) {
            MainActivity other = Robolectric.buildActivity(MainActivity.class,
                    MainActivity.openPath(app, path)).setup().get();
            assertEquals(path, "https://monitor.example", loaded(other));
        }
    }

    @Test
    public void infoAnswersPackageVersionAndKit() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSObject data = Page.call(activity, "FleetApp", "info", "{}").getJSObject("data");
        assertEquals("com.vallatec.monitor", data.getString("package"));
        assertEquals("1.3.0", data.getString("version"));
        assertEquals("native-app-kit/1", data.getString("kit"));
    }

    @Test
    public void setUpdateTokenStoresWhereTheManifestSays_refusesBadTokens() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String store = "apk_update";
        assertTrue(Page.call(activity, "FleetApp", "setUpdateToken", "{\"token\":\"upd_1\"}").getBool("success"));
        assertEquals("upd_1", app.getSharedPreferences(store, Context.MODE_PRIVATE).getString("token", null));

        app.getSharedPreferences(store, Context.MODE_PRIVATE).edit().clear().commit();
        String tooLong = "\"" + "x".repeat(4001) + "\"";
        for (String options : new String[] {"{\"token\":\"\"}", "{}", "{\"token\":" + tooLong + "}"}) {
            JSObject answer = Page.call(activity, "FleetApp", "setUpdateToken", options);
            assertFalse(answer.getBool("success"));
            assertEquals("bad token", answer.getJSObject("error").getString("message"));
        }
        assertNull(app.getSharedPreferences(store, Context.MODE_PRIVATE).getString("token", null));
    }
}
