/*
 * Robolectric tests of the script-to-native commands for sign-in, compliance, sharing and payment
 * limits. Each test sends an event through JsbBridge and waits until the host records a reply
 * starting with that event's name. SDK answers are steered by tapsdk.* system properties, which
 * are cleared after every test.
 */
package com.cocos.game

import android.content.pm.PackageInfo
import com.cocos.lib.JsbBridge
import com.ralretor.legion.host.Host
import com.ralretor.legion.host.TestServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The store SDK jobs the script starts through JSBridge, read from what reaches JsbBridge. */
@RunWith(RobolectricTestRunner::class)
class ScriptJobsTest {

    private val host = Host()

    @Before
    fun start() {
        TestServer.server
        host.start()
        // Each test starts signed out.
        ask("taptap_logout")
    }

    @After
    fun clear() {
        // Without clearing, a property set by one test would steer the SDK answers in the next.
        listOf("tapsdk.login.answer", "tapsdk.login.name", "tapsdk.compliance.age", "tapsdk.compliance.allowance", "tapsdk.compliance.monthlimit")
            .forEach(System::clearProperty)
    }

    /** The JSON of the last reply on [event]. */
    private fun reply(event: String) = JSONObject(host.replies.last { it.startsWith("$event ") }.substringAfter(" "))

    /** Sends a script event and runs the app until its reply arrives. */
    private fun ask(event: String, arg: String = ""): JSONObject {
        // Counting the replies first keeps an earlier reply to the same event from ending the
        // wait.
        val before = host.replies.size
        JsbBridge.sendToNative(event, arg)
        host.settle(until = { host.replies.drop(before).any { it.startsWith("$event ") } })
        return reply(event)
    }

    @Test
    fun signInReportsTheNewAccountAndThenTheExistingOneAtOnce() {
        // The quote and backslash check that the name survives JSON escaping unchanged.
        System.setProperty("tapsdk.login.name", "Player \"One\" \\")
        val user = ask("taptap_login")
        assertEquals("0", user.getString("code"))
        assertEquals("Player \"One\" \\", user.getString("fullName"))
        // The reported email is the lower-cased name followed by @example.com.
        assertEquals("player \"one\" \\@example.com", user.getString("email"))
        assertTrue(user.getString("userID").isNotEmpty() && user.getString("identityToken").isNotEmpty())

        // A second sign-in needs no settle: its reply is there right after sendToNative and
        // repeats the first reply exactly.
        val before = host.replies.size
        JsbBridge.sendToNative("taptap_login", "")
        assertEquals(before + 1, host.replies.size)
        assertEquals(user.toString(), reply("taptap_login").toString())
        // A single sign-in log line shows that the second request reused the existing account.
        assertEquals(1, ShadowLog.getLogsForTag("TapTapLogin").count { it.msg.startsWith("sign-in for") })
    }

    @Test
    fun signInCancelledOrFailedReportsTwoOrOne() {
        System.setProperty("tapsdk.login.answer", "cancel")
        // Cancel maps to code 2 and failure to code 1.
        assertEquals("2", ask("taptap_login").getString("code"))
        System.setProperty("tapsdk.login.answer", "fail")
        assertEquals("1", ask("taptap_login").getString("code"))
    }

    @Test
    fun complianceAllowsTheUnionIdUntilLogoutEndsItAndTheAccount() {
        ask("taptap_login")
        assertEquals("""{"code":"0","id":"union-7"}""", ask("taptap_compliance", "union-7").toString())

        assertEquals("0", ask("taptap_logout").getString("code"))
        // Logging out pushes a fresh compliance reply with code 2 for the same id.
        assertEquals("""{"code":"2","id":"union-7"}""", reply("taptap_compliance").toString())
        System.setProperty("tapsdk.login.answer", "cancel")
        // With sign-in set to cancel, code 2 shows that logout left no account to reuse.
        assertEquals("2", ask("taptap_login").getString("code"))
    }

    @Test
    fun gameTimeAndAgeRangeComeFromCompliance() {
        System.setProperty("tapsdk.compliance.allowance", "3600")
        System.setProperty("tapsdk.compliance.age", "16")
        ask("taptap_compliance", "union-7")
        // The range lets the reported time fall a little below the 3600 allowance while the test
        // runs.
        assertTrue(ask("taptap_gametime").getString("gametm").toInt() in 3500..3600)
        assertEquals("16", ask("taptap_agelimit").getString("age"))
    }

    @Test
    fun checkPaymentAnswersWithinTheMonthLimitThatSubmittedPaymentsUseUp() {
        System.setProperty("tapsdk.compliance.monthlimit", "100")
        System.setProperty("tapsdk.compliance.age", "18")
        assertEquals("""{"code":"0","age":"18"}""", ask("taptap_checkpayment", """{"money":"6","age":60}""").toString())
        // The same check answers 0 before 50 is submitted against the limit of 100, and 1 after
        // it.
        assertEquals("0", ask("taptap_submitpayment", "50").getString("code"))
        assertEquals("""{"code":"1","age":"18"}""", ask("taptap_checkpayment", """{"money":"6","age":60}""").toString())
    }

    @Test
    fun shareWithoutTheStoreAppReportsOneAndTriesWechat() {
        // With no com.taptap package installed, sharing reports 1 and a WeChat share request is
        // logged.
        assertEquals("1", ask("taptap_share", """{"title":"Legion","content":"Come play","picture":""}""").getString("code"))
        assertTrue(ShadowLog.getLogsForTag("wechat").any { it.msg.startsWith("share request sent") })
    }

    @Test
    fun shareThroughTheInstalledStoreAppReportsZero() {
        val app = RuntimeEnvironment.getApplication()
        // Installing a package named com.taptap makes the store app path available.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.taptap" })
        assertEquals("0", ask("taptap_share", """{"title":"Legion","content":"Come play","picture":""}""").getString("code"))
        host.settle(until = { host.otherApps.isNotEmpty() })
        // There must be exactly one launch to another app, naming package com.taptap; its text
        // serves as the assertion message.
        assertTrue(host.otherApps.single(), host.otherApps.single().contains("package=com.taptap"))
    }
}
