// Stand-in for GDT's (Tencent ads) SDKStatus: the SDK's version.
package com.qq.e.comm.managers.status;

public final class SDKStatus {
    private static final String VERSION = "stand-in-1.0";

    private SDKStatus() {}

    /**
     * Always the fixed string above; the real SDK reports its own release.
     */
    public static String getSDKVersion() {
        return VERSION;
    }
}
