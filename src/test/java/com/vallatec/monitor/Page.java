package com.vallatec.monitor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.robolectric.shadows.ShadowWebView;

/** Calls a plugin the way the site does, through the bridge's message handler. */
final class Page {

    private static int callbacks;

    private Page() {
    }

    /** Posts the call and answers the bridge's reply: {callbackId, success, data | error}. */
    static JSObject call(BridgeActivity activity, String plugin, String method, String options)
            throws Exception {
        return answer(activity, post(activity, plugin, method, options));
    }

    /** Posts the call; answers its callback id. */
    static String post(BridgeActivity activity, String plugin, String method, String options) {
        ShadowWebView web = shadowOf(activity.getBridge().getWebView());
        String id = "cb" + (++callbacks);
        ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Waits for the reply to callback {id}. */
    static JSObject answer(BridgeActivity activity, String id) throws Exception {
        ShadowWebView web = shadowOf(activity.getBridge().getWebView());
        String prefix = "window.Capacitor.fromNative(";
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = web.getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix) && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSObject(js.substring(prefix.length(), js.length() - 1));
            }
            Thread.sleep(10);
        }
        assertTrue("no answer to " + id, false);
        return null;
    }
}
