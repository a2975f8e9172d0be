/*
 * Hosts the checkout screen. On create it gets the view model, makes sure there is an open ID
 * (logging in first if none is cached), then attaches the navigation graph with the intent extras.
 * Login failure, login cancellation and taps on the root view are turned into CheckoutResult
 * values and sent through the view model. A collector started with the lifecycle receives each
 * result, sets paymentComplete, copies the checkout extra onto it and forwards it to
 * tapCheckoutResultCallback.
 */
package com.taptap.payment.checkout.page

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.impl.tapCheckoutResultCallback
import com.taptap.payment.checkout.page.base.BaseActivity
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.checkout.track.CheckOutTechnologyTrack
import com.taptap.payment.checkout.utils.KeyboardUtil
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.utils.report
import com.taptap.payment.protocol.utils.TapPaymentLoginUtils
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import kotlinx.coroutines.flow.collectLatest
import org.json.JSONObject
import kotlin.LazyThreadSafetyMode

class PaymentActivity : BaseActivity(R.layout.tc_activity_payment) {

    private var navigationController: NavController? = null
    private var paymentViewModel: PaymentActivityViewModel? = null

    /**
     * Set when a result has been delivered; from then on a tap on the root view just closes the
     * screen instead of sending a cancel.
     */
    internal var paymentComplete = false
    private val rootView: View by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.root) }

    private val mainView: View by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.main) }

    /**
     * Read from the launching intent's "checkout_params" extra; when it is absent this is null and
     * extra becomes an empty string.
     */
    private val checkOutParams: TapTapCheckOutParams? by lazy(LazyThreadSafetyMode.NONE) {
        intent.getParcelableExtra("checkout_params")
    }

 internal val extra: String by lazy(LazyThreadSafetyMode.NONE) {
        checkOutParams?.extra.orEmpty()
    }

    /**
     * getPackageInfo throws when the package is not installed, so the catch is the normal "not
     * installed" path and returns false; a null context also gives false.
     */
    private fun isTapClientInstalled(context: Context?): Boolean {
        return try {
            context?.packageManager?.getPackageInfo("com.taptap.global", 0) != null
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun requestLogin() {
        val callback = object : TapTapCallback<String> {
            override fun onSuccess(result: String) {
                // optString returns an empty string when "openid" is missing, and that empty value
                // is still passed to showContent and tracking.
                val openId = JSONObject(result).optString("openid")
                showContent(openId)
                CheckOutBusinessTrack.paymentLoginSucceedResult(openId)

            }

            override fun onCancel() {
                super.onCancel()
                CheckOutBusinessTrack.paymentLoginCancelResult()
                paymentViewModel?.sendCheckoutResult(
                    CheckoutResult.Failed(
                        TapPaymentResponseCode.LOGIN_CANCEL,
                        "User login cancel"
                    )
                )
            }

            override fun onFail(exception: TapTapException) {
                exception.report()
                CheckOutBusinessTrack.paymentLoginFailedResult()
                paymentViewModel?.sendCheckoutResult(
                    CheckoutResult.Failed(
                        TapPaymentResponseCode.LOGIN_ERROR,
                        exception.message ?: "User login error")
                )
            }
        }

        // A non-blank cached open ID skips login and shows content at once; only the blank case
        // waits for the callback.
        val openId = TapPaymentLoginUtils.getOpenId()
        if (openId.isBlank()) {
            TapPaymentLoginUtils.login(this@PaymentActivity, callback)
            CheckOutBusinessTrack.paymentToLogin(isTapClientInstalled(this@PaymentActivity))
        } else {
            showContent(openId)
        }

    }

    private fun showContent(openId: String) {
        // The cast assumes the navigation_host_fragment container holds a NavHostFragment;
        // setGraph passes the whole intent extras bundle as start arguments.
        navigationController =
            (supportFragmentManager.findFragmentById(R.id.navigation_host_fragment) as NavHostFragment).navController
        navigationController?.setGraph(R.navigation.graph, intent.extras)
        CheckOutBusinessTrack.setOpenId(openId)
      CheckOutTechnologyTrack.setOpenId(openId)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this activity through ViewModelProvider, so the same instance survives
        // configuration changes.
        paymentViewModel = ViewModelProvider(this)[PaymentActivityViewModel::class.java]
        CheckOutBusinessTrack.paymentPageLoad()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        // Runs after paymentViewModel is set, since the login callbacks send their failure results
        // through it.
        requestLogin()

        // Consumes taps on the main view so they are not handled as taps on rootView.
        mainView.setOnClickListener {
        }
        // Checks run in order: a finished payment closes, the result page ignores taps, an open
        // keyboard is only hidden, and only otherwise is the tap a user cancel, recorded and sent
        // before finishing.
        rootView.setOnClickListener {
            if (paymentComplete) {
                finish()
                return@setOnClickListener
            }
            if (navigationController?.currentDestination?.id == R.id.payment_result_page) {
                return@setOnClickListener
            }
            if (KeyboardUtil.isSoftShowing(this@PaymentActivity)) {
                KeyboardUtil.hideSoftInput(it)
                return@setOnClickListener
            }
            CheckOutTechnologyTrack.SessionDuration.sessionEndTime(
                TapPaymentResponseCode.USER_CANCELED.name,
                "User canceled"
            )

            paymentViewModel?.sendCheckoutResult(CheckoutResult.Cancel())
            finish()

        }

        // Collection pauses while the activity is below STARTED; collectLatest cancels an
        // unfinished handler when a newer result arrives.
        lifecycleScope.launchWhenStarted {
            paymentViewModel?.checkoutResultFlow?.collectLatest {
                paymentComplete = true
                it.extra = extra
                tapCheckoutResultCallback?.onResult(it)
            }
        }
    }
}
