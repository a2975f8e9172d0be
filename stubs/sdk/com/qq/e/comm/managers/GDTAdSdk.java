// Stand-in for GDT's (Tencent ads) GDTAdSdk: SDK initialisation and its manager, which reports what
// was initialised.
package com.qq.e.comm.managers;

import android.content.Context;

import com.qq.e.comm.managers.status.SDKStatus;

public final class GDTAdSdk {
    private static volatile String appId;
    private static final Manager MANAGER = new Manager();

    private GDTAdSdk() {}

    /**
     * Only records the id and ignores the context; the real SDK does its setup in this call.
     */
    public static void initWithoutStart(Context context, String appId) {
        GDTAdSdk.appId = appId;
    }

    public static Manager getGDTAdManger() {
        return MANAGER;
    }

    public static final class Manager {
        private Manager() {}

        /** What was initialised; the stand-in ignores the argument. */
        public String getSDKInfo(String extra) {
            String id = appId;
            return id == null
                    ? "GDT SDK " + SDKStatus.getSDKVersion() + " not initialised"
                    : "GDT SDK " + SDKStatus.getSDKVersion() + ", appId=" + id;
        }
    }
}
