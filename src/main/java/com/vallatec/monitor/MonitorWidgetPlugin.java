package com.vallatec.monitor;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Refreshes the widget data whenever the app comes back to the foreground. */
@CapacitorPlugin(name = "MonitorWidgetRefresh")
public class MonitorWidgetPlugin extends Plugin {
    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Runs on every resume, so each return to the app triggers one refresh.
        WidgetStore.refreshInBackground(getContext(), "app open");
    }
}
