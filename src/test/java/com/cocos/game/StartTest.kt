/*
 * Starts the game host against the shared payment server and checks the startup results. The
 * bridge singleton must hold the started game, the IAP object must be built, and both payment
 * starters must report init. The "TapTapSdk" log must also show each initialisation task running
 * after the tasks it depends on.
 */
package com.cocos.game

import com.ralretor.legion.host.Host
import com.ralretor.legion.host.TestServer
import com.taptap.payment.checkout.initializer.TapCheckoutStarter
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startInitialisesTheSdkInDependencyOrderAndBuildsTheIap() {
        // Touching the lazy server first sets the proxy and API base properties before the SDK
        // starts up.
        TestServer.server
        val game = Host().start()

        assertEquals(game, JSBridge.s_ins)
        assertNotNull(TaptapUtils.tapTapIAP)
        assertTrue(TapPaymentCoreStarter.hasInit() && TapCheckoutStarter.hasInited())
        // Each log message reads "run task <name>", so stripping the prefix leaves the task names
        // in run order, and comparing their indexes checks that order.
        val tasks = ShadowLog.getLogsForTag("TapTapSdk").map { it.msg.removePrefix("run task ") }
        assertTrue(tasks.indexOf("LoginInitializeTask") < tasks.indexOf("TapPaymentCoreInitializer"))
        assertTrue(tasks.indexOf("TapPaymentCoreInitializer") < tasks.indexOf("TapPaymentCheckoutInitializer"))
        assertTrue(tasks.indexOf("TapPaymentCheckoutInitializer") < tasks.indexOf("TapIAPInitializers"))
        assertTrue(tasks.indexOf("GidInitializeTask") < tasks.indexOf("ShareInitializeTask"))
        assertTrue(tasks.indexOf("DBInitializeTask") < tasks.indexOf("ShareInitializeTask"))
    }
}
