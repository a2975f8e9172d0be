/*
 * Receives WeChat payment results and passes them on to the script layer. Both the launching
 * intent and any later one go to WechatUtils.api.handleIntent with this activity as the handler,
 * and the SDK then calls onReq or onResp. Only a pay response is acted on: it clears the pay flag
 * in JSBridge, sends a JSON result and finishes. Responses of any other type leave the activity
 * open.
 */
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
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("wechat", "WXPayEntryActivity create");
        WechatUtils.api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("wechat", "WXPayEntryActivity onNewIntent");
        // setIntent makes later getIntent() calls return this newer intent instead of the one that
        // created the activity.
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
        Log.d("wechat", "onResp is ret");
        int type = baseResp.getType();
        if(type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            PayResp resp = (PayResp)baseResp;
            JSBridge.s_ins.SetWechatPay(false);
            Log.d("wechat", "COMMAND_PAY_BY_WX is prepayId = "+resp.prepayId+" returnkey = "+resp.returnKey+" extData = "+resp.extData+" errCode = "+resp.errCode);
            // Success sends code 0 with the prepayId quoted, for example
            // {"code":0,"prepayId":"abc"}. Any other errCode is sent unchanged as the code, with
            // no prepayId.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                JsbBridge.sendToScript("purhcase_product_for_wechat", "{\"code\":0,\"prepayId\":\"" + resp.prepayId + "\"}");
            }
            else {
                JsbBridge.sendToScript("purhcase_product_for_wechat", "{\"code\":"+resp.errCode+"}");
            }
            finish();
        }
    }
}
