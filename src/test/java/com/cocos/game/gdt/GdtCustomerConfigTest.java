/*
 * Checks that the GDT custom adapter initialises its SDK on a thread other than the caller's, and
 * only once. A second initializeADN with a different app id starts no new init thread. The SDK
 * info keeps reporting the first app id.
 */
package com.cocos.game.gdt;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bytedance.sdk.openadsdk.mediation.custom.MediationCustomInitConfig;
import com.qq.e.comm.managers.GDTAdSdk;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GdtCustomerConfigTest {
    @Test
    public void initialisesOnceOnAWorkerThread() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        GdtCustomerConfig adapter = new GdtCustomerConfig();

        adapter.initializeADN(context, new MediationCustomInitConfig("app-1"), new HashMap<>());
        // Blocks for up to 5 s until the first init reports; false here would mean it never
        // finished.
        assertTrue(adapter.awaitInit(5, TimeUnit.SECONDS));
        Thread reporter = adapter.getInitThread();
        assertNotSame(Thread.currentThread(), reporter);
        assertTrue(GDTAdSdk.getGDTAdManger().getSDKInfo("").contains("appId=app-1"));

        adapter.initializeADN(context, new MediationCustomInitConfig("app-2"), new HashMap<>());
        Thread.sleep(300); // a second init, had one started, would have reported by now
        // The same Thread object as before shows that no second init ran and reported.
        assertSame(reporter, adapter.getInitThread());
        assertTrue(adapter.getSdkInfo(context, new HashMap<>()).contains("appId=app-1"));
    }
}
