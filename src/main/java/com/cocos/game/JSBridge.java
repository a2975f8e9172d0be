/*
 * Acts as the game activity and routes calls from the script side to the TapTap and WeChat
 * helpers. onCreate publishes the instance in s_ins, initialises both helpers, then installs one
 * JsbBridge callback that hands each event name and argument string to onScriptEvent. That method
 * reads the argument the way the event needs it, as a raw string, a JSON object or an int, and
 * calls the matching helper.
 */
package com.cocos.game;

import android.os.Bundle;
import android.util.Log;

import com.cocos.lib.JsbBridge;
import com.google.androidgamesdk.GameActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's main activity. Script events arrive through JsbBridge, one call each; replies go back
 * through JsbBridge.sendToScript from TaptapUtils, WechatUtils and the WeChat entry activities.
 */
public class JSBridge extends GameActivity {

    /**
     * Assigned only in onCreate. WechatUtils reaches the activity through it, so WeChat login and
     * pay need the activity to have been created first.
     */
    public static JSBridge s_ins;

    private boolean wechatLogin = false;
    private boolean wechatPay = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        s_ins = this;
        TaptapUtils.initTaptap(this);
        WechatUtils.init(this);
        JsbBridge.setCallback(new JsbBridge.ICallback() {
            @Override
            public void onScript(String event, String arg) {
                Log.d("JSBridge", "script event " + event + " " + arg);
                try {
                    // Only JSON and number parse failures are caught here, so a malformed argument
                    // is logged and dropped instead of escaping the callback.
                    onScriptEvent(event, arg);
                } catch (JSONException | NumberFormatException e) {
                    Log.e("JSBridge", "bad argument for " + event + ": " + arg, e);
                }
            }
        });
    }

    private void onScriptEvent(String event, String arg) throws JSONException {
        switch (event) {
            case "taptap_login":
                TaptapUtils.loginTaptap(this);
                break;
            case "taptap_logout":
                TaptapUtils.logoutTaptap();
                break;
            case "taptap_compliance":
                TaptapUtils.complianceChannle(event, arg);
                break;
            case "taptap_share": {
                JSONObject share = new JSONObject(arg);
                TaptapUtils.shareTaptap(this, share.optString("title"), share.optString("content"), share.optString("picture"));
                break;
            }
            case "taptap_buy":
                TaptapUtils.paymentTaptap(this, arg);
                break;
            case "taptap_finish":
                TaptapUtils.finishPayment();
                break;
            case "taptap_resume":
                TaptapUtils.resumeTaptpa();
                break;
            case "taptap_gametime":
                TaptapUtils.GetGameTime();
                break;
            case "taptap_agelimit":
                TaptapUtils.GetAgeRange();
                break;
            case "taptap_submitpayment":
                // The argument must be a plain int string. For example, "12.5" makes parseInt
                // throw NumberFormatException, which the callback in onCreate logs.
                TaptapUtils.SubmitPayment(Integer.parseInt(arg));
                break;
            case "taptap_checkpayment": {
                JSONObject check = new JSONObject(arg);
                TaptapUtils.CheckPayment(this, check.optString("money"), check.optInt("age"));
                break;
            }
            case "wechat_login":
                WechatUtils.loginWechat();
                break;
            case "wechat_share": {
                // optString turns a missing key into an empty string, so a share without a picture
                // reaches shareWechat with an empty picture and goes out as text.
                JSONObject share = new JSONObject(arg);
                WechatUtils.shareWechat(share.optString("title"), share.optString("content"), share.optString("picture"));
                break;
            }
            case "wechat_pay":
                // The whole argument has to be one JSON object; anything else throws before
                // payWechat runs.
                WechatUtils.payWechat(new JSONObject(arg));
                break;
            default:
                Log.d("JSBridge", "unknown script event " + event);
                break;
        }
    }

    /** Set while a WeChat login request waits for its response. */
    public void SetWechatLogin(boolean wechatLogin) {
        this.wechatLogin = wechatLogin;
    }

    /** Set while a WeChat pay request waits for its response. */
    public void SetWechatPay(boolean wechatPay) {
        this.wechatPay = wechatPay;
    }
}
