// Stand-in for GroMore mediation's MediationCustomInitConfig: the custom network's settings handed to
// initializeADN (here just the app id).
package com.bytedance.sdk.openadsdk.mediation.custom;

public class MediationCustomInitConfig {
    private final String appId;

    public MediationCustomInitConfig(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
