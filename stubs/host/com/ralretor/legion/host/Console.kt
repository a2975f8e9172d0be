// Stand-in for the script, the touch screen and the WeChat app: starts the payment server stand-in, runs the game
// under Robolectric and reads one command a line from standard input (see README.md, "Start").
package com.ralretor.legion.host

import com.cocos.game.gdt.GdtExample
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayResp
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Console {

    @Test
    fun run() {
        if (System.getProperty("host.example") == "gdt") {
            return GdtExample.run(RuntimeEnvironment.getApplication())
        }
        val host = Host { println(it) }
        host.start()
        println("ready: <event> [arg] | tap <id or text> [n] | link <url> | back | screen | return [url] | wait [s] | $WECHAT_USAGE | quit")
        while (true) {
            val line = readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val words = line.split(" ", limit = 2)
            val rest = words.getOrElse(1) { "" }
            if (words[0] == "quit") break
            runCatching {
                when (words[0]) {
                    "tap" -> {
                        val index = rest.substringAfterLast(" ").toIntOrNull()
                        val name = if (index == null) rest else rest.substringBeforeLast(" ")
                        if (!host.tap(name, index ?: 0)) println("no such view: $name")
                    }
                    "link" -> if (!host.link(rest)) println("no web page shown")
                    "back" -> host.back()
                    "screen" -> host.screen().forEach(::println)
                    // a purchase's confirm then retries for about 5 s without a word: wait past it
                    "return" -> host.comeBack(rest.ifEmpty { null }, quietMs = 6000)
                    "wait" -> host.settle(quietMs = Long.MAX_VALUE, maxMs = (rest.toDoubleOrNull() ?: 5.0).times(1000).toLong())
                    "wechat" -> wechatResponse(rest.split(" "))?.let(host::wechat)
                    else -> host.script(words[0], rest)
                }
            }.onFailure { println("error: $it") }
        }
    }

    /** kind errCode [auth code]: login, share or pay, as WeChat answers them; pay answers unpaid only (-2 by default). */
    private fun wechatResponse(args: List<String>): BaseResp? {
        val errCode = args.getOrNull(1)?.toInt()
        val resp = when (args[0]) {
            "login" -> SendAuth.Resp().apply { code = args.getOrNull(2) ?: "" }
            "share" -> SendMessageToWX.Resp()
            "pay" -> if (errCode == 0) {
                println("not sent: the WeChat pay stand-in answers unpaid only (a non-zero errCode)")
                return null
            } else PayResp().apply { prepayId = "prepay_console" }
            else -> {
                println("usage: $WECHAT_USAGE")
                return null
            }
        }
        resp.errCode = errCode ?: if (resp is PayResp) BaseResp.ErrCode.ERR_USER_CANCEL else 0
        return resp
    }

    companion object {
        const val WECHAT_USAGE = "wechat login|share|pay [errCode] [code]"

        @JvmStatic
        fun main(args: Array<String>) {
            val result = PaymentServer().start().use { server ->
                System.setProperty("tapsdk.api.base", server.baseUrl)
                // Alipay's SDK calls its gateways on the internet: a proxy on 127.0.0.1 that refuses keeps it here.
                System.setProperty("https.proxyHost", "127.0.0.1")
                System.setProperty("https.proxyPort", "9")
                JUnitCore.runClasses(Console::class.java)
            }
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
