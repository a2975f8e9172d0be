// Stand-in for the device and the script around the game, under Robolectric: it starts JSBridge, sends script
// events, brings up the activities the app starts, prints intents for other apps, and taps views.
package com.ralretor.legion.host

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.cocos.game.JSBridge
import com.cocos.lib.JsbBridge
import com.ralretor.legion.wxapi.WXEntryActivity
import com.ralretor.legion.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.channel.a.b
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

class Host(private val print: (String) -> Unit = {}) {

    /** Every sendToScript, as "event json". */
    val replies = mutableListOf<String>()

    /** Intents for other apps, as printed. */
    val otherApps = mutableListOf<String>()

    private val stack = mutableListOf<ActivityController<out Activity>>()
    private val stopped = mutableSetOf<ActivityController<out Activity>>()
    private var logsSeen = 0
    private var away = false

    val top: Activity? get() = stack.lastOrNull()?.get()

    fun start(): JSBridge {
        JsbBridge.setScriptListener { event, json -> printLogs(); replies += "$event $json"; print("$event $json") }
        push(Robolectric.buildActivity(JSBridge::class.java))
        settle()
        return JSBridge.s_ins
    }

    /** A script event, then the app's work until it is quiet. */
    fun script(event: String, arg: String = "") {
        JsbBridge.sendToNative(event, arg)
        settle()
    }

    /**
     * Runs the main looper along with real time until nothing new happened for [quietMs], [until] holds, or [maxMs]
     * passed; meanwhile brings up started activities and drops finished ones.
     */
    fun settle(quietMs: Long = 1500, maxMs: Long = 30_000, until: () -> Boolean = { false }) {
        val start = System.currentTimeMillis()
        var last = start
        var marker = -1
        while (System.currentTimeMillis() - start < maxMs && !until()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
            handleActivities()
            printLogs()
            val now = replies.size + logsSeen + stack.size * 1000 + otherApps.size
            if (now != marker) {
                marker = now
                last = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - last > quietMs) {
                break
            }
        }
    }

    private fun push(controller: ActivityController<out Activity>) {
        stack.lastOrNull()?.let { if (it !in stopped && !it.get().isFinishing) it.pause() }
        stack += controller
        controller.setup()
    }

    /** Resumes the top activity, restarting it when it was stopped. */
    private fun resumeTop() {
        val controller = stack.lastOrNull() ?: return
        if (stopped.remove(controller)) controller.restart()
        controller.resume()
    }

    private fun handleActivities() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedActivity ?: break
            val component = intent.component
            if (component != null && component.packageName == RuntimeEnvironment.getApplication().packageName) {
                @Suppress("UNCHECKED_CAST")
                push(Robolectric.buildActivity(Class.forName(component.className) as Class<Activity>, intent))
            } else {
                val text = "intent for another app: action=${intent.action} data=${intent.data} package=${intent.`package`}" +
                    " component=${component?.flattenToShortString()} extras=${intent.extras?.keySet()?.toList()}"
                otherApps += text
                print(text)
                leave()
            }
        }
        stack.toList().filter { it.get().isFinishing }.forEach {
            val wasTop = it == stack.last()
            if (it in stopped) it.destroy() else it.pause().stop().destroy()
            stopped.remove(it)
            stack.remove(it)
            if (wasTop && !away) resumeTop()
        }
    }

    /** The user went to another app: every started activity stops. */
    fun leave() {
        if (away) return
        away = true
        stack.filter { it !in stopped }.forEach {
            if (!it.get().isFinishing) (if (it == stack.last()) it.pause() else it).stop()
            stopped += it
        }
    }

    /** The user comes back to the app, optionally through a link [data] for the top activity; [quietMs] as in [settle]. */
    fun comeBack(data: String? = null, quietMs: Long = 1500) {
        val controller = stack.lastOrNull() ?: return
        if (data != null) controller.newIntent(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(data)))
        if (away) {
            away = false
            resumeTop()
        }
        settle(quietMs)
    }

    private fun printLogs() {
        val logs = ShadowLog.getLogs()
        logs.drop(logsSeen).filter { it.tag !in FRAMEWORK_TAGS }
            .forEach { print("log ${it.tag}: ${it.msg}" + (it.throwable?.let { t -> " ($t)" } ?: "")) }
        logsSeen = logs.size
    }

    /** Views in the showing dialog, or else the top activity. */
    private fun window(): View? {
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        return if (dialog != null && dialog.isShowing) dialog.window?.decorView else top?.window?.decorView
    }

    private fun views(root: View?): List<View> = when (root) {
        null -> emptyList()
        is ViewGroup -> listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) }
        else -> listOf(root)
    }

    /** Taps the [index]th shown view whose id name or text is [name], as a finger would: its clickable parent takes it. */
    fun tap(name: String, index: Int = 0): Boolean {
        val res = RuntimeEnvironment.getApplication().resources
        val shown = views(window()).filter { it.isShown }
        val matches = shown.filter { v ->
            (v.id != View.NO_ID && runCatching { res.getResourceEntryName(v.id) }.getOrNull() == name) ||
                (v as? TextView)?.text?.toString() == name
        }
        var view: View = matches.getOrNull(index) ?: return false
        while (!view.isClickable && view.parent is View) view = view.parent as View
        view.performClick()
        settle()
        return true
    }

    fun back() {
        top?.onBackPressed()
        settle()
    }

    /** A tap on a link to [url] in the shown web page: the page's own WebViewClient decides where it goes. */
    fun link(url: String): Boolean {
        val web = views(window()).filterIsInstance<WebView>().firstOrNull { it.isShown } ?: return false
        if (!shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url)) web.loadUrl(url)
        settle()
        return true
    }

    /** The foreground activity, the page URL of a shown web page and the texts it shows. */
    fun screen(): List<String> =
        listOf("activity ${top?.javaClass?.name}") + views(window()).filter { it.isShown }
            .mapNotNull { (it as? WebView)?.let { web -> "web ${web.url}" } ?: (it as? TextView)?.text?.toString()?.takeIf(String::isNotBlank) }

    /**
     * Sends a WeChat response to the app's entry activity the way WeChat does: the response fields, the message
     * extras and their checksum made by the WeChat SDK itself.
     */
    fun wechat(resp: BaseResp) {
        val bundle = Bundle()
        resp.toBundle(bundle)
        val content = "weixin://sendresp?appid=${com.cocos.game.WechatUtils.APP_ID}"
        val sdkVersion = 0x27000D41
        val intent = Intent(RuntimeEnvironment.getApplication(),
            if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) WXPayEntryActivity::class.java else WXEntryActivity::class.java)
            .putExtras(bundle)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", sdkVersion)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", b.a(content, sdkVersion, "com.tencent.mm"))
            .putExtra("_wxapi_command_type", resp.type)
        away = false
        push(Robolectric.buildActivity(intent.component!!.className.let {
            @Suppress("UNCHECKED_CAST")
            Class.forName(it) as Class<Activity>
        }, intent))
        settle()
    }

    private companion object {
        val FRAMEWORK_TAGS = setOf("LifecycleMonitor", "OverlayConfig", "WindowOnBackDispatcher", "BitmapDrawable")
    }
}
