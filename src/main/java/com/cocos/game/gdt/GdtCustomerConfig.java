/*
 * Connects the GDT ad SDK to the mediation framework as a custom network. It reports the SDK
 * version and starts the SDK once on a background thread. On request it also supplies a bidding
 * token and SDK info.
 */
package com.cocos.game.gdt;

import android.content.Context;
import android.util.Log;

import com.bytedance.sdk.openadsdk.mediation.bridge.custom.MediationCustomInitLoader;
import com.bytedance.sdk.openadsdk.mediation.custom.MediationCustomInitConfig;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.status.SDKStatus;

import java.util.Map;

public class GdtCustomerConfig extends MediationCustomInitLoader {
    @Override
    public String getNetworkSdkVersion() {
        return SDKStatus.getSDKVersion();
    }

    @Override
    public void initializeADN(final Context context, final MediationCustomInitConfig config, Map<String, Object> map) {
        /**
         * 初始化操作
         */
        if (!isInit()) {
            // The SDK starts on a new thread, and success is reported only after initWithoutStart
            // returns; when isInit() is true, no thread starts.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    GDTAdSdk.initWithoutStart(context,config.getAppId());

                    callInitSuccess();//初始化成功需要调用这个方法
                }
            }).start();
        }
        // Logged on every call, usually before the background thread has finished.
        Log.d("GdtCustomerConfig", " start");

    }

    @Override
    public String getBiddingToken(Context context, Map<String, Object> map) {
        Log.d("GdtCustomerConfig", "getBiddingToken extra = " + map);
        // Fixed literal, not fetched from the SDK; the extra map is only logged.
        return "tech300 bidding token";
    }

    @Override
    public String getSdkInfo(Context context, Map<String, Object> map) {
        String info = GDTAdSdk.getGDTAdManger().getSDKInfo("");

        Log.d("GdtCustomerConfig", "getSdkInfo extra = " + map);
        return info;
    }
}
