/*
 * Holds payment endpoint and logging settings in a single INSTANCE. Each URL getter asks
 * TapTapKit.INSTANCE.isRND() and returns the alternate address when it is true.
 */
package com.taptap.payment.protocol.config;

import com.taptap.sdk.kit.internal.TapTapKit;

public final class TapPaymentConfig {
    public static final TapPaymentConfig INSTANCE = new TapPaymentConfig();
    public static boolean enableLog = false;

    private TapPaymentConfig() {
    }

    /**
     * Returns a bare host with no scheme, while getWebUrl returns a full https URL.
     */
    public final String getApiUrl() {
        if (TapTapKit.INSTANCE.isRND())
            return "tapsdk.api.xdrnd.com";
        return "tapsdk.tapapis.com";
    }

    public final String getWebUrl() {
        if (TapTapKit.INSTANCE.isRND())
            return "https://pay.xdrnd.com";
        return "https://pay.tap.io";
    }


    /**
     * The instance setter writes a static field, so the value is seen through any reference.
     */
    public final void setEnableLog(boolean enableLog) {
        TapPaymentConfig.enableLog = enableLog;
    }

    public final boolean getEnableLog() {
        return enableLog;
    }

}
