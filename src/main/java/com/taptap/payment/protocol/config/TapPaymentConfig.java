package com.taptap.payment.protocol.config;

import com.taptap.sdk.kit.internal.TapTapKit;

import kotlin.NoWhenBranchMatchedException;

public final class TapPaymentConfig {
    public static final TapPaymentConfig INSTANCE = new TapPaymentConfig();
    /**
     * Static, so the flag is shared across the process rather than held by INSTANCE.
     */
    public static boolean enableLog = false;

    private TapPaymentConfig() {
    }

    /**
     * Returns a bare host with no scheme, unlike getWebUrl. isRND is read on every call, so
     * nothing is cached.
     */
    public final String getApiUrl() {
        boolean isRND = TapTapKit.INSTANCE.isRND();
        if (isRND)
            return "tapsdk.api.xdrnd.com";
        if (!isRND)
            return "tapsdk.tapapis.com";
        throw new NoWhenBranchMatchedException();
    }

    /**
     * Returns a full https origin with no trailing slash.
     */
    public final String getWebUrl() {
        boolean isRND = TapTapKit.INSTANCE.isRND();
        if (isRND)
            return "https://pay.xdrnd.com";
        if (!isRND)
            return "https://pay.tap.io";
        throw new NoWhenBranchMatchedException();
    }


    public final void setEnableLog(boolean enableLog) {
        TapPaymentConfig.enableLog = enableLog;
    }

    public final boolean getEnableLog() {
        return enableLog;
    }

}
