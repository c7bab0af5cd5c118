package com.vallatec.apkupdate;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** The updater's place on the bridge; the check itself runs from {@link ApkUpdater#onAppOpen}. */
@CapacitorPlugin(name = "ApkUpdate")
public class ApkUpdatePlugin extends Plugin {
}
