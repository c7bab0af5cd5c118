package com.vallatec.monitor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * App-level plugin surface of the Monitor shell, in two methods:
 * <ul>
 *   <li>setUpdateToken — stores the updater token the page hands over in the
 *       prefs file and key named by the manifest meta-data.</li>
 *   <li>info — package name, version name and kit identifier.</li>
 * </ul>
 */
@CapacitorPlugin(name = "FleetApp")
public class FleetAppPlugin extends Plugin {

  /**
   * Returns this app's manifest meta-data, or an empty Bundle when it has none, so a lookup of a
   * missing key gives null instead of throwing.
   */
  private Bundle meta() throws PackageManager.NameNotFoundException {
    ApplicationInfo ai =
        getContext()
            .getPackageManager()
            .getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
    return ai.metaData == null ? new Bundle() : ai.metaData;
  }

  /** {token} from the page into the updater's store. */
  @PluginMethod
  public void setUpdateToken(PluginCall call) {
    // The "" default means a missing token is refused in the same way as an empty one.
    String token = call.getString("token", "");
    // Empty or oversized values are refused rather than written into the prefs file.
    if (token == null || token.isEmpty() || token.length() > 4000) {
      call.reject("bad token");
      return;
    }
    try {
      Bundle m = meta();
      String prefs = m.getString("com.vallatec.apkupdate.TOKEN_PREFS");
      String key = m.getString("com.vallatec.apkupdate.TOKEN_KEY");
      // The prefs file and key both come from manifest meta-data. If either is absent, nothing is
      // written.
      if (prefs == null || key == null) {
        call.reject("no token store in the manifest");
        return;
      }
      // apply() writes to disk in the background, so the call resolves before the write is
      // durable.
      getContext().getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString(key, token).apply();
      call.resolve();
    } catch (Exception e) {
      call.reject("token not stored");
    }
  }

  @PluginMethod
  public void info(PluginCall call) {
    // If the package lookup fails, "package" and "version" are left out, but "kit" is always
    // returned.
    JSObject out = new JSObject();
    try {
      PackageInfo pi =
          getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
      out.put("package", pi.packageName);
      out.put("version", pi.versionName);
    } catch (Exception ignore) {
    }
    out.put("kit", "native-app-kit/1");
    call.resolve(out);
  }

}
