/*
 * Builds WeChat OpenSDK requests for login, share and pay and sends them through the shared api.
 * init must create api before any other method runs, and JSBridge.onCreate does this. Login and
 * pay also flag the waiting request on JSBridge.s_ins just before sending. loginCallback is the
 * return leg, turning a login outcome into a JSON string for the script.
 */
package com.cocos.game;

import android.content.Context;
import android.util.Log;

import com.cocos.lib.JsbBridge;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * WeChat login, share and pay requests. Their responses come back to WXEntryActivity and
 * WXPayEntryActivity, which hand them to api.
 */
public class WechatUtils {

    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    public static IWXAPI api;

    public static void init(Context context) {
        api = WXAPIFactory.createWXAPI(context, APP_ID, false);
        api.registerApp(APP_ID);
    }

    public static void loginWechat() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "legion_login";
        JSBridge.s_ins.SetWechatLogin(true);
        // sendReq only tells whether the request was handed over, and that value is just logged.
        // The outcome reaches the game later through the entry activities.
        Log.d("wechat", "login request sent = " + api.sendReq(req));
    }

    /**
     * Script codes: 0 success with the auth code, 1 failure, 2 cancelled or denied.
     */
    public static void loginCallback(int code, String authCode) {
        // Both values go out as JSON strings: code 0 with auth code abc gives
        // {"code":"0","authCode":"abc"}, so the script has to compare code as text.
        JsbBridge.sendToScript("wechat_login", "{\"code\":\"" + code + "\",\"authCode\":\"" + authCode + "\"}");
    }

    public static void shareWechat(String title, String content, String picture) {
        WXImageObject image = new WXImageObject();
        image.imagePath = picture;
        WXMediaMessage msg = new WXMediaMessage(picture.isEmpty() ? new WXTextObject(content) : image);
        msg.title = title;
        msg.description = content;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The time-stamped transaction gives each share request its own id.
        req.transaction = "share" + System.currentTimeMillis();
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        Log.d("wechat", "share request sent = " + api.sendReq(req));
    }

    /**
     * order holds the prepaid order the game server made: partnerId, prepayId, nonceStr, timeStamp, sign.
     */
    public static void payWechat(JSONObject order) {
        PayReq req = new PayReq();
        req.appId = APP_ID;
        // optString yields empty strings for missing order keys, so the request is still sent with
        // those fields blank.
        req.partnerId = order.optString("partnerId");
        req.prepayId = order.optString("prepayId");
        req.packageValue = "Sign=WXPay";
        req.nonceStr = order.optString("nonceStr");
        req.timeStamp = order.optString("timeStamp");
        req.sign = order.optString("sign");
        JSBridge.s_ins.SetWechatPay(true);
        Log.d("wechat", "pay request sent = " + api.sendReq(req));
    }
}
