package com.vallatec.monitor;

import android.content.Context;

import java.util.Map;

/**
 * Consumes push types that should not become a notification.
 *
 * Contract: return {@code true} only when the payload was consumed. Return
 * false and the dispatcher falls through to a plain notification.
 */
final class FleetPushHandlers {

  private FleetPushHandlers() {}

  /**
   * With only the default case, every type returns false and becomes a plain notification. New
   * cases must return true only once the payload is fully handled.
   */
  static boolean handle(Context ctx, String type, Map<String, String> data) {
    switch (type) {
      default:
        return false;
    }
  }
}
