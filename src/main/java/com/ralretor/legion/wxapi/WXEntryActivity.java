package com.ralretor.legion.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cocos.game.JSBridge;
import com.cocos.game.WechatUtils;
import com.cocos.lib.JsbBridge;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Receives WeChat SDK callbacks. Both entry points pass the intent to WechatUtils.api, which calls
 * onReq or onResp on this activity.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("wechat", "WXEntryActivity create");
        WechatUtils.api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("wechat", "WXEntryActivity onNewIntent");
        // Replaces the stored intent, so later getIntent() calls see this one instead of the
        // launch intent.
        setIntent(intent);
        WechatUtils.api.handleIntent(intent, this);
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {
        Log.d("wechat", "onReq");
    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(BaseResp baseResp) {
        Log.d("wechat", "onResp");
        if (baseResp == null) {
            Log.d("wechat", "var is null");
            return;
        }

        // Only login and share responses call finish(). Responses of any other type leave the
        // activity open.
        Log.d("wechat", "onResp is ret = "+ baseResp.getType());
        // A login response is a SendAuth.Resp, which the cast below relies on. The login flag is
        // cleared before any callback is made.
        if(baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            JSBridge.s_ins.SetWechatLogin(false);
            final SendAuth.Resp resp = (SendAuth.Resp) baseResp;
            // A null code and an empty code are treated alike. A user cancel or a denied auth
            // reports 2, and any other failure reports 1, both with an empty string.
            if (resp.code == null || resp.code.isEmpty()) {
                if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL || resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
                    WechatUtils.loginCallback(2, "");
                }
                else {
                    WechatUtils.loginCallback(1, "");
                }
            }
            else{
                // Success reports 0 together with the auth code.
                WechatUtils.loginCallback(0, resp.code);
                Log.d("wechat", "login callback true");
            }
            finish();
        }
        else if(baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            // A share response. errCode is not read, so every share reports code "0", sent as a
            // JSON string.
            Log.d("wechat", "login callback true res = suc");
            JsbBridge.sendToScript("wechat_share", "{\"code\":\"0\"}");
            finish();
        }
    }
}
