/*
 * Connects the game's script layer to the TapTap SDK for login, compliance checks, sharing and
 * in-app purchases. Each entry point calls the SDK and reports back through
 * JsbBridge.sendToScript, using a fixed event name and a small JSON string whose "code" field
 * gives the outcome. initTaptap must run first: it initializes the SDK, registers the compliance
 * callback and creates the shared TapTapIAP instance that the purchase methods use. Purchase state
 * passes through static fields: paymentTaptap launches billing and stores the order id and token,
 * and finishPayment confirms the purchase and then clears them.
 */
package com.cocos.game;

import android.util.Log;

import com.cocos.lib.JsbBridge;
import com.google.androidgamesdk.GameActivity;
import com.taptap.payment.iap.api.BillingFlowParams;
import com.taptap.payment.iap.api.FinishPurchaseParams;
import com.taptap.payment.iap.api.FinishPurchaseResponseListener;
import com.taptap.payment.iap.api.ProductDetailsResponseListener;
import com.taptap.payment.iap.api.PurchaseUpdatedListener;
import com.taptap.payment.iap.api.PurchasesResponseListener;
import com.taptap.payment.iap.api.QueryProductDetailsParams;
import com.taptap.payment.iap.api.TapTapIAP;
import com.taptap.payment.iap.api.bean.ProductDetails;
import com.taptap.payment.iap.api.bean.Purchase;
import com.taptap.payment.protocol.bean.TapPaymentResponseCode;
import com.taptap.payment.protocol.bean.TapPaymentResult;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.bean.CheckPaymentResult;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;
import com.taptap.sdk.share.TapTapShareBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;

import org.json.JSONObject;

/**
 * Every member is static, so the fields below are shared by all callers in the process.
 */
public class TaptapUtils {

  /**
   * Stays null until initTaptap builds it, so paymentTaptap, finishPayment and resumeTaptpa depend
   * on initTaptap having run.
   */
  public static TapTapIAP tapTapIAP;
  /**
   * Holds the order id and token of the latest successful purchase. Both are reset to empty only
   * after finishPurchaseAsync reports OK, and a later purchase overwrites them.
   */
  public static String curOrderId = "";
  public static String curPurcheToken = "";
  /**
   * These hold the script event name and the union id that complianceChannle records. The
   * compliance callback echoes them in every message it sends.
   */
  public static String curLoginTpy;
  public static String curUnionId;

  public static void initTaptap(GameActivity activity) {
    // 配置 TapSDK Options
    TapTapSdkOptions options = new TapTapSdkOptions(
      /* 开发者中心应用的 client_id */
      "YOUR_CLIENT_ID",
      /* 开发者中心应用的 client_token */
      "YOUR_CLIENT_TOKEN",
      0);
    // 是否开启 Log
    options.setEnableLog(true);
    // 初始化 SDK
    TapTapSdk.init(activity.getApplicationContext(), options);
    // The compliance callback is registered during init, so it is in place before
    // complianceChannle starts a compliance session.
    complianceTaptap();
    // 初始化 TapTapIAP 实例
    tapTapIAP = TapTapIAP.newBuilder().build();
  }

  /**
   * This always returns true. Its only effect is to register the callback, which maps SDK result
   * codes to script messages.
   */
  public static boolean complianceTaptap() {
    // 注册防沉迷回调
    TapTapCompliance.registerComplianceCallback(new TapTapComplianceCallback() {
      @Override
      public void onComplianceResult(int code, Map info) {
        Log.d("onComplianceResult", "ret = " + code);
        // Result code 500 sends code "0". Codes 1000 and 1001 send code "2". Codes 1030, 1050 and
        // 1100 send nothing, and any other code sends "1". For example, code 1001 with union id
        // abc sends {"code":"2","id":"abc"} on the event named by curLoginTpy.
        switch (code) {
          case 500:
            JsbBridge.sendToScript(curLoginTpy, "{\"code\":\"0\",\"id\":\"" + curUnionId + "\"}");
            break;
          case 1030:
          case 1050:
          case 1100:
            // 这些状态码不通知脚本
            break;
          case 1000:
          case 1001:
            JsbBridge.sendToScript(curLoginTpy, "{\"code\":\"2\",\"id\":\"" + curUnionId + "\"}");
            break;
          default:
            JsbBridge.sendToScript(curLoginTpy, "{\"code\":\"1\",\"id\":\"" + curUnionId + "\"}");
            break;
        }
      }
    });
    return true;
  }

  /**
   * The event name and union id are stored before startup so that the already-registered callback
   * can tag its reply with them.
   */
  public static void complianceChannle(String tpy, String unionId) {
    curLoginTpy = tpy;
    curUnionId = unionId;
    TapTapCompliance.startup(JSBridge.s_ins, unionId);
  }

  /**
   * The builder gets an empty image list, so picture is used only in the WechatUtils fallback.
   */
  public static void shareTaptap(GameActivity activity, String title, String content, String picture) {
      TapTapShareBuilder builder = new TapTapShareBuilder()
              .addTitle(title) // 对应 TapTap 发表动态的标题
              .addContents(content) // 对应 TapTap 发表动态的内容
              .addHashtagIds("") // 对应 TapTap 发表动态需要添加话题 id
              .addGroupLabelId("") // 对应 TapTap 发表动态需要添加小组 id
              .addFailUrl("")
              .addFooterImageUrls(new ArrayList<String>()); // 对应 TapTap 发表动态中需要添加的图片
      int result = builder.build().share(activity);
      // A share result of 0 reports code "0". A result of -1 reports code "1" and then calls
      // WechatUtils.shareWechat with the same title, content and picture. Any other result reports
      // only code "1".
      switch (result) {
          case 0:
              Log.d("TaptapLegion", "share success");
              JsbBridge.sendToScript("taptap_share", "{\"code\":\"0\"}");
            break;
        case -1:
            Log.d("TaptapLegion", "un install");
          JsbBridge.sendToScript("taptap_share", "{\"code\":\"1\"}");
            WechatUtils.shareWechat(title,content,picture);
            break;
        default:
          JsbBridge.sendToScript("taptap_share", "{\"code\":\"1\"}");
            break;
      }
  }

  public static void paymentTaptap(GameActivity activity, String product) {
    List<QueryProductDetailsParams.Product> list = new ArrayList<>();
    // Queries exactly one product, as type "inapp", identified by the given product id.
    list.add(QueryProductDetailsParams.Product.newBuilder().setProductId(product).setProductType("inapp").build());
    Log.d("TaptapLegion", "begin product" + product);
    QueryProductDetailsParams productDetailsParams = QueryProductDetailsParams.newBuilder()
        .setProductList(list).build();
    tapTapIAP.queryProductDetailsAsync(productDetailsParams,
        new ProductDetailsResponseListener() {
          @Override
          public void onProductDetailsResponse(TapPaymentResult tapPaymentResult, List<ProductDetails> productDetailsList,
              List<String> unavailableProductIds) {
            // When no details come back, the method returns after logging and the script is not
            // notified. The tapPaymentResult itself is not examined.
            if (productDetailsList.isEmpty()) {
              Log.d("TaptapLegion", "productDetails isempty");
              return;
            }
            // Only the first entry of the details list is used for the billing flow.
            BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams
                .newBuilder().setProductDetails(productDetailsList.get(0))
                .build();
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParams(productDetailsParams)
                .setObfuscatedAccountId("9001")
                .build();
            Log.d("TaptapLegion", "begin buy 9001 name = " + productDetailsList.get(0).getName());
            tapTapIAP.launchBillingFlow(activity, billingFlowParams, new PurchaseUpdatedListener() {
              @Override
              public void onPurchaseUpdated(TapPaymentResult tapPaymentResult, Purchase purchase) {
                // Only an OK result with a non-null purchase stores the order id and token and
                // goes on to finish the purchase. A cancel or any other result is only logged, and
                // no message is sent to the script.
                if (tapPaymentResult.getResponseCode() == TapPaymentResponseCode.OK && purchase != null) {
                  // 当用户完成支付后，可以获取到用户刚刚支付商品的订单 id 和用来校验购买订单合法性的 token
                  curOrderId = purchase.getOrderId();
                  curPurcheToken = purchase.getPurchaseToken();
                  Log.d("TaptapLegion", "TapPaymentResponseCode OK curOrderId = " + curOrderId);
                  // finishPayment takes its parameters from the static fields set just above, so
                  // those fields must be assigned before this call.
                  finishPayment();
                } else if (tapPaymentResult.getResponseCode() == TapPaymentResponseCode.USER_CANCELED) {
                  // 用户取消购买
                  Log.d("TaptapLegion", "buy cancel");
                } else {
                  // 购买失败
                  Log.d("TaptapLegion", "buy error = " + tapPaymentResult.getResponseCode());
                }
              }
            });
          }
        });
  }

  /**
   * Confirms the purchase identified by curOrderId and curPurcheToken. It gets its parameters
   * through static state rather than through arguments.
   */
  public static void finishPayment() {
    FinishPurchaseParams params = FinishPurchaseParams.newBuilder()
        .setId(curOrderId)
        .setPurchaseToken(curPurcheToken)
        .build();

    tapTapIAP.finishPurchaseAsync(params, new FinishPurchaseResponseListener() {
      @Override
      public void onFinishPurchaseResponse(TapPaymentResult tapPaymentResult, Purchase purchase) {
        // 结束支付
        if (tapPaymentResult.getResponseCode() == TapPaymentResponseCode.OK) {
          // 确认购买成功
          curOrderId = "";
          curPurcheToken = "";
        }
      }
    });
  }

  public static void loginTaptap(GameActivity activity) {
    // If the SDK already holds an account, that account is reported straight away without showing
    // login UI. Otherwise loginWithScopes runs the interactive flow.
    TapTapAccount person = TapTapLogin.getCurrentTapAccount();
    if (person != null) {
        // JSONObject.quote escapes each value and wraps it in double quotes. authorizationCode is
        // always empty, realUserStatus is always "1", and identityToken carries the open id.
        String json = "{\"code\":\"0\",\"userID\":" + JSONObject.quote(person.getUnionId())
            + ",\"fullName\":" + JSONObject.quote(person.getName())
            + ",\"email\":" + JSONObject.quote(person.getEmail())
            + ",\"authorizationCode\":\"\""
            + ",\"identityToken\":" + JSONObject.quote(person.getOpenId())
            + ",\"realUserStatus\":\"1\""
            + ",\"avatar\":" + JSONObject.quote(person.getAvatar())
            + "}";
      Log.d("TaptapLegion", "has account json = " + json);
      JsbBridge.sendToScript("taptap_login", json);
    }else{
        // Only the "public_profile" scope is requested. A failure reports code "1", a cancel
        // reports "2" and a success reports "0" with the account fields.
        TapTapLogin.loginWithScopes(activity, new String[] { "public_profile" }, new TapTapCallback<TapTapAccount>() {

            @Override
            public void onFail(TapTapException exception) {
                String json = "{\"code\":\"1\"}";
                Log.d("TaptapLegion", "login failed json = " + json);
                JsbBridge.sendToScript("taptap_login", json);
            }

            @Override
            public void onCancel() {
                JsbBridge.sendToScript("taptap_login", "{\"code\":\"2\"}");
            }

            @Override
            public void onSuccess(TapTapAccount person) {
                // A null account on success is reported as code "1", the same as a failure.
                if (person != null) {
                    String json = "{\"code\":\"0\",\"userID\":" + JSONObject.quote(person.getUnionId())
                            + ",\"fullName\":" + JSONObject.quote(person.getName())
                            + ",\"email\":" + JSONObject.quote(person.getEmail())
                            + ",\"authorizationCode\":\"\""
                            + ",\"identityToken\":" + JSONObject.quote(person.getOpenId())
                            + ",\"realUserStatus\":\"1\""
                            + ",\"avatar\":" + JSONObject.quote(person.getAvatar())
                            + "}";
                    Log.d("TaptapLegion", "has account json = " + json);
                    JsbBridge.sendToScript("taptap_login", json);
                }else{
                    JsbBridge.sendToScript("taptap_login", "{\"code\":\"1\"}");
                }   
            }
        });
    }
  }

  /**
   * Exits compliance before logging out, then always reports code "0" regardless of what either
   * call did.
   */
  public static void logoutTaptap() {
    TapTapCompliance.exit();
    TapTapLogin.logout();
    JsbBridge.sendToScript("taptap_logout", "{\"code\":\"0\"}");
  }

  public static void resumeTaptpa() {
    // Unfinished purchases are queried, but the listener ignores the result, so nothing is
    // finished or reported from here.
    tapTapIAP.queryUnfinishedPurchaseAsync(new PurchasesResponseListener() {
      @Override
      public void onQueryPurchasesResponse(TapPaymentResult tapPaymentResult, List<Purchase> purchaseList) {
        // 未完成的订单在此不做处理
      }
    });
  }

  public static void GetGameTime() {
    // The remaining time is sent as a quoted string. For example, 30 becomes {"gametm":"30"}.
    int remainingTime = TapTapCompliance.getRemainingTime();
    Log.d("TaptapUtils", "GetGameTime " + remainingTime);
    JsbBridge.sendToScript("taptap_gametime", "{\"gametm\":\"" + remainingTime + "\"}");
  }

  /**
   * The amount is forwarded unchanged. Both failure and cancel report code "1", and only success
   * reports "0".
   */
  public static void SubmitPayment(int money) {
    TapTapCompliance.submitPayment(money, new TapTapCallback<JsonElement>() {

      @Override
      public void onFail(TapTapException exception) {
        Log.d("TaptapUtils", "submit money failed " + money);
        JsbBridge.sendToScript("taptap_submitpayment", "{\"code\":\"1\"}");
      }

      @Override
      public void onCancel() {
          JsbBridge.sendToScript("taptap_submitpayment", "{\"code\":\"1\"}");
      }

      @Override
      public void onSuccess(JsonElement result) {
        Log.d("TaptapUtils", "submit money success " + money);
          JsbBridge.sendToScript("taptap_submitpayment", "{\"code\":\"0\"}");
      }
    });
  }

  public static void GetAgeRange() {
    // The age range integer is sent as a quoted string under the "age" key on the taptap_agelimit
    // event.
    int age = TapTapCompliance.getAgeRange();
    Log.d("TaptapUtils", "GetGameTime " + age);
    JsbBridge.sendToScript("taptap_agelimit", "{\"age\":\"" + age + "\"}");
  }

  /**
   * The age argument goes to checkPaymentLimit. The outcome is reported as code 0 if payment is
   * allowed, 1 if limited, 2 on failure and 3 on cancel.
   */
  public static void CheckPayment(GameActivity activity, String money, int age) {
    TapTapCompliance.checkPaymentLimit(activity, age, new TapTapCallback<CheckPaymentResult>() {
      @Override
      public void onSuccess(CheckPaymentResult result) {
        if (result.getStatus()) {
          // 如果玩家本月内可进行本次支付
          int age = TapTapCompliance.getAgeRange();
          Log.d("TaptapUtils", "is not limit age = " + age);
          JsbBridge.sendToScript("taptap_checkpayment", "{\"code\":\"0\",\"age\":\"" + age + "\"}");
        } else {
          // 如果玩家本月内不可进行本次支付
          int age = TapTapCompliance.getAgeRange();
          Log.d("TaptapUtils", "is limit age = " + age);
          JsbBridge.sendToScript("taptap_checkpayment", "{\"code\":\"1\",\"age\":\"" + age + "\"}");
        }
      }

      @Override
      public void onFail(TapTapException exception) {
        // Even on failure the message includes the current age range, so the script always
        // receives an age field alongside code "2".
        int age = TapTapCompliance.getAgeRange();
        Log.d("TaptapUtils", "is failed age = " + age);
        JsbBridge.sendToScript("taptap_checkpayment", "{\"code\":\"2\"" + ",\"age\":\"" + age + "\"" + "}");
      }

      @Override
      public void onCancel() {
        int age = TapTapCompliance.getAgeRange();
        Log.d("TaptapUtils", "is cancel age = " + age);
        JsbBridge.sendToScript("taptap_checkpayment", "{\"code\":\"3\"" + ",\"age\":\"" + age + "\"" + "}");
      }
    });
  }

}
