/*
 * Each test starts the host, sends a request from the script into JSBridge, and delivers a WeChat
 * SDK response object through host.wechat. It then compares the last reply the script received.
 * Private boolean fields on the bridge show that a login or pay request stays pending until its
 * response arrives and clears it.
 */
package com.cocos.game

import com.ralretor.legion.host.Host
import com.ralretor.legion.host.TestServer
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** WeChat requests from the script and WeChat's responses through the entry activities, back to the script. */
@RunWith(RobolectricTestRunner::class)
class WechatTest {

    private val host = Host()
    private lateinit var game: JSBridge

    @Before
    fun start() {
        // Forces the shared server, and the system properties it sets, before the host starts the
        // game.
        TestServer.server
        game = host.start()
    }

    /**
     * Reads a private boolean of the bridge by reflection, so renaming that field breaks these
     * tests when they run, not when they compile.
     */
    private fun flag(name: String) = JSBridge::class.java.getDeclaredField(name).apply { isAccessible = true }.getBoolean(game)

    /**
     * Sets errCode, then lets the caller fill fields such as code or prepayId, delivers the
     * response and returns the newest reply; for example, SendAuth.Resp with 0 and code "auth-1"
     * yields wechat_login {"code":"0","authCode":"auth-1"}.
     */
    private fun <T : BaseResp> answer(resp: T, errCode: Int, fill: T.() -> Unit = {}): String {
        host.wechat(resp.apply { this.errCode = errCode; fill() })
        return host.replies.last()
    }

    @Test
    fun loginRequestWaitsForTheResponseThatReportsCodeAndCancelAndFailure() {
        host.script("wechat_login")
        assertTrue(flag("wechatLogin"))
        assertEquals("""wechat_login {"code":"0","authCode":"auth-1"}""", answer(SendAuth.Resp(), 0) { code = "auth-1" })
        assertFalse(flag("wechatLogin"))
        // A user cancel maps to "2" and a generic ERR_COMM to "1", both with an empty authCode.
        assertEquals("""wechat_login {"code":"2","authCode":""}""", answer(SendAuth.Resp(), BaseResp.ErrCode.ERR_USER_CANCEL))
        assertEquals("""wechat_login {"code":"1","authCode":""}""", answer(SendAuth.Resp(), BaseResp.ErrCode.ERR_COMM))
        // Only the bridge activity is left on screen, so the WeChat entry activity closed after
        // passing the response on.
        assertTrue(host.screen().single().endsWith("JSBridge"))
    }

    @Test
    fun shareResponseReportsZero() {
        host.script("wechat_share", """{"title":"Legion","content":"Come play","picture":""}""")
        assertEquals("""wechat_share {"code":"0"}""", answer(SendMessageToWX.Resp(), 0))
    }

    @Test
    fun payRequestWaitsForTheResponseThatReportsPrepayIdOrTheErrorCode() {
        host.script("wechat_pay", """{"partnerId":"p1","prepayId":"wx-prepay-1","nonceStr":"n","timeStamp":"1","sign":"s"}""")
        assertTrue(flag("wechatPay"))
        // Unlike login, the pay reply carries code as a JSON number, and on cancel it passes the
        // raw errCode -2 with no prepayId.
        assertEquals("""purhcase_product_for_wechat {"code":0,"prepayId":"wx-prepay-1"}""",
            answer(PayResp(), 0) { prepayId = "wx-prepay-1" })
        assertFalse(flag("wechatPay"))
        assertEquals("""purhcase_product_for_wechat {"code":-2}""", answer(PayResp(), BaseResp.ErrCode.ERR_USER_CANCEL))
    }
}
