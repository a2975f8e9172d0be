// Stand-in for the Cocos engine's JsbBridge: the script side of the bridge, driven by the console or a test.
package com.cocos.lib;

public class JsbBridge {
    public interface ICallback {
        void onScript(String arg0, String arg1);
    }

    private static ICallback callback;
    private static ICallback script;

    /** The app registers the callback that receives script events. */
    public static void setCallback(ICallback cb) {
        callback = cb;
    }

    /** Whoever drives the script side receives every sendToScript here. */
    public static void setScriptListener(ICallback listener) {
        script = listener;
    }

    /** A script event for the app. */
    public static void sendToNative(String arg0, String arg1) {
        if (callback != null) {
            callback.onScript(arg0, arg1);
        }
    }

    /**
     * A call with no listener set is dropped; in the engine, this call goes through native code to
     * the script side's handler.
     */
    public static void sendToScript(String arg0, String arg1) {
        if (script != null) {
            script.onScript(arg0, arg1);
        }
    }
}
