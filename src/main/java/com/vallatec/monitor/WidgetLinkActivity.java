/*
 * Shows the screen that links this phone's widget: it reads a code from the opening link's query,
 * checks the app copy and the code's shape, and claims a token for that code from the site on a
 * worker thread. handle runs both when the activity is created and when a new link arrives while
 * it is already open, so each fresh link is processed. A successful claim stores the token and the
 * hashed code through WidgetStore, schedules the periodic refresh and asks for one at once. The
 * other button opens the widget page in the main screen and closes this one.
 */
package com.vallatec.monitor;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Links the widget with the code passed in the opening link's "code" parameter.
 * The pin button is shown only where the launcher supports pinning a widget.
 */
public class WidgetLinkActivity extends Activity {

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.widget_link);
        Button pin = findViewById(R.id.link_add);
        Button open = findViewById(R.id.link_open);
        // Hidden first; offerPin makes it visible only when the launcher can pin widgets, so
        // elsewhere it stays gone.
        pin.setVisibility(View.GONE);
        open.setOnClickListener(v -> openSite("/android/widget?linked=1"));
        offerPin(pin);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent a later getIntent would still return the link that first started the
        // activity, not this newer one.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        TextView status = findViewById(R.id.link_status);
        if (!Integrity.genuine(this)) {
            status.setText("This copy of the app has been changed, so it can't link the widget. Please download it again from watch.example/android.");
            return;
        }
        Uri uri = intent == null ? null : intent.getData();
        String code = uri == null ? null : uri.getQueryParameter("code");
        Log.i(WidgetStore.TAG, "link screen: code " + (code == null ? "missing"
                : "present, " + code.length() + " chars"));
        // The code must be 10 to 64 letters, digits, underscores or hyphens; for example a
        // 3-character code fails here and the screen shows the current link state instead of
        // claiming.
        if (code == null || !code.matches("[A-Za-z0-9_-]{10,64}")) {
            status.setText(WidgetStore.token(this) != null
                    ? "This phone's widget is linked."
                    : "To link the widget, open the widget page in the app and tap Link this phone.");
            return;
        }
        // Reopening the same link after a success would otherwise send the code again and show the
        // expired-or-used message.
        if (WidgetStore.alreadyClaimed(this, code)) {
            // this phone is already linked with this code, so it is not claimed again
            Log.i(WidgetStore.TAG, "link screen: code already used by this phone, not claiming again");
            status.setText("Widget linked. It updates about every 30 minutes, "
                    + "each time you open the app, and when you tap the time at its top.");
            return;
        }
        status.setText("Linking the widget…");
        // trim drops the edge space when the manufacturer or model is empty.
        String device = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        // claim blocks on the network, so it runs off the main thread; its result is applied back
        // on the UI thread because views may only be changed there.
        new Thread(() -> {
            String token = WidgetStore.claim(code, device);
            runOnUiThread(() -> {
                // claim returns null for a network or server failure, an empty string when the
                // site rejected the code, and otherwise the token.
                if (token == null) {
                    status.setText("Couldn't reach Ember Watch. Check your connection, then tap Link the widget again.");
                } else if (token.isEmpty()) {
                    status.setText("That link has expired or was already used. Open the widget page in the app and tap Link this phone again.");
                } else {
                    // The token is saved before markClaimed because alreadyClaimed also needs a
                    // token to match on a later visit; saveToken also drops the old snapshot.
                    WidgetStore.saveToken(this, token);
                    WidgetStore.markClaimed(this, code);
                    WidgetWorker.schedule(this);
                    WidgetWorker.refreshNow(this);
                    WidgetStore.refreshInBackground(this, "linked");
                    status.setText("Widget linked. It updates about every 30 minutes, "
                            + "each time you open the app, and when you tap the time at its top.");
                }
            });
        }).start();
    }

    private void offerPin(Button pin) {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        // requestPinAppWidget exists only from API 26.
        if (Build.VERSION.SDK_INT < 26 || manager == null
                || !manager.isRequestPinAppWidgetSupported()) {
            return;
        }
        pin.setVisibility(View.VISIBLE);
        pin.setOnClickListener(v -> manager.requestPinAppWidget(
                new ComponentName(this, MonitorWidget.class), null, null));
    }

    private void openSite(String path) {
        startActivity(MainActivity.openPath(this, path));
        // Closing this screen keeps Back from returning to it from the main screen.
        finish();
    }
}
