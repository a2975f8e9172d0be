// Stand-in for GroMore mediation's MediationCustomInitLoader: the base class of a custom ad network's
// init adapter, which reports through callInitSuccess() once its network SDK is ready.
package com.bytedance.sdk.openadsdk.mediation.bridge.custom;

import android.content.Context;

import com.bytedance.sdk.openadsdk.mediation.custom.MediationCustomInitConfig;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class MediationCustomInitLoader {
    private final CountDownLatch initialised = new CountDownLatch(1);
    private volatile Thread initThread;

    public abstract String getNetworkSdkVersion();

    public abstract void initializeADN(Context context, MediationCustomInitConfig config, Map<String, Object> map);

    public abstract String getBiddingToken(Context context, Map<String, Object> map);

    public abstract String getSdkInfo(Context context, Map<String, Object> map);

    public final boolean isInit() {
        return initialised.getCount() == 0;
    }

    /** Called by the adapter when its network SDK is ready; remembers the calling thread. */
    public final void callInitSuccess() {
        initThread = Thread.currentThread();
        initialised.countDown();
    }

    /** The mediation side's wait for callInitSuccess; false if it did not come within the timeout. */
    public final boolean awaitInit(long timeout, TimeUnit unit) throws InterruptedException {
        return initialised.await(timeout, unit);
    }

    /** The thread that last called callInitSuccess, or null. */
    public final Thread getInitThread() {
        return initThread;
    }
}
