// Example: does the mediation SDK's part for the GDT adapter.
package com.cocos.game.gdt;

import android.content.Context;

import com.bytedance.sdk.openadsdk.mediation.custom.MediationCustomInitConfig;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class GdtExample {
    public static void run(Context context) {
        GdtCustomerConfig adapter = new GdtCustomerConfig();
        Map<String, Object> extra = Collections.singletonMap("scene", "example");
        try {
            adapter.initializeADN(context, new MediationCustomInitConfig("1200000001"), extra);
            if (!adapter.awaitInit(5, TimeUnit.SECONDS)) {
                throw new IllegalStateException("GDT adapter did not report init");
            }
            Thread reporter = adapter.getInitThread();
            System.out.println("init reported by thread: " + reporter.getName());
            System.out.println("network SDK version: " + adapter.getNetworkSdkVersion());
            System.out.println("bidding token: " + adapter.getBiddingToken(context, extra));
            System.out.println("SDK info: " + adapter.getSdkInfo(context, extra));

            adapter.initializeADN(context, new MediationCustomInitConfig("1200000002"), extra);
            Thread.sleep(200); // time for a new init to show, had one started
            System.out.println("after a second initializeADN: same reporter = "
                    + (adapter.getInitThread() == reporter) + ", SDK info: " + adapter.getSdkInfo(context, extra));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
