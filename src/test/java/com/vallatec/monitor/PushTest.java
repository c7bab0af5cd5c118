package com.vallatec.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 6-9: FleetPush.status, getToken, askNotifications, and a push to FleetMessagingService. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /** Delivers an intent to the messaging service as Firebase does. */
    private void deliver(Intent intent) {
        Robolectric.buildService(FleetMessagingService.class, intent).create().startCommand(0, 1);
    }

    private void push(String... pairs) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < pairs.length; i += 2) intent.putExtra(pairs[i], pairs[i + 1]);
        deliver(intent);
    }

    @Test
    public void statusAndTokenFollowPermissionAndRotation() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSObject status = Page.call(activity, "FleetPush", "status", "{}").getJSObject("data");
        assertFalse(status.getBool("notifications"));
        assertTrue(status.getBool("firebase"));
        assertFalse(status.getBool("tokenChanged"));

        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t2"));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        status = Page.call(activity, "FleetPush", "status", "{}").getJSObject("data");
        assertTrue(status.getBool("notifications"));
        assertTrue(status.getBool("tokenChanged"));

        JSObject token = Page.call(activity, "FleetPush", "getToken", "{}").getJSObject("data");
        assertTrue(token.getString("token").length() > 20);
        assertFalse(token.getString("name").isEmpty());
        assertEquals(token.getString("token"),
                Page.call(activity, "FleetPush", "getToken", "{}").getJSObject("data").getString("token"));
        assertFalse(Page.call(activity, "FleetPush", "status", "{}").getJSObject("data").getBool("tokenChanged"));
    }

    @Test
    public void askNotificationsPromptsThenResolves_orOpensSettingsWhenGranted() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String id = Page.post(activity, "FleetPush", "askNotifications", "{}");
        ShadowActivity.PermissionsRequest asked = null;
        for (long end = System.currentTimeMillis() + 10_000; asked == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            asked = shadowOf(activity).getLastRequestedPermission();
        }
        assertNotNull(asked);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(Page.answer(activity, id).getBool("success"));
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        }

        assertTrue(Page.call(activity, "FleetPush", "askNotifications", "{}").getBool("success"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.vallatec.monitor", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void dataPushPostsNotificationOpeningItsPath() {
        push("title", "PC down", "body", "Office-3 is offline", "tag", "pc-3", "url", "/fleet/3");
        Notification n = shadowOf(nm).getNotification("pc-3", 1);
        assertEquals("PC down", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Office-3 is offline", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/fleet/3", tap.getStringExtra(MainActivity.EXTRA_PATH));
    }

    @Test
    public void agedPushDropped_foreignUrlFallsBack_sameTagReplaces() {
        String sevenHoursAgo = String.valueOf(System.currentTimeMillis() / 1000 - 7 * 3600);
        push("title", "old", "tag", "old", "sent_at", sevenHoursAgo);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        push("title", "first", "tag", "t", "url", "https://evil.example/x");
        push("title", "second", "tag", "t", "url", "//evil.example");
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getNotification("t", 1);
        assertEquals("second", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("/", shadowOf(n.contentIntent).getSavedIntent().getStringExtra(MainActivity.EXTRA_PATH));
    }
}
