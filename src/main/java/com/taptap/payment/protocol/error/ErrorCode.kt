/*
 * Defines the payment error codes, each tied to a distinct integer, and translates them in two
 * directions. fromInt turns a raw integer back into a constant. to() folds the constants into the
 * smaller set of TapPaymentResponseCode values reported to callers. The integer is private, so
 * fromInt is the only way to match raw codes against constants.
 */
package com.taptap.payment.protocol.error

import com.taptap.payment.protocol.bean.TapPaymentResponseCode

enum class ErrorCode(private val code: Int) {

    /** 未知错误 */
    UNKNOWN(100000),

    /** 时区 未设置 自动时间 */
    TIME_NOT_SYNC(1),

    /** 未发现登录用户（TapTap SDK 的登录用户）*/
    NOT_LOGIN(2),

    /** 支付过程中触发 Cancel 事件 */
    PAYMENT_CANCEL(3),

    /** 网络连接错误 */
    NETWORK_ERROR(4),

    /** 本次支付方式 不支持 */
    NOT_SUPPORT_PAYMENT(5),

    /** 原人民币交易传递参数错误*/
    PAYMENT_PARAMS_ERROR(6),

    /** 支付链路重复创建订单，重复下单 */
    PAYMENT_DOUBLE_CONFIRM_ERROR(7),

    /**微信未安装*/
    PAYMENT_WECHAT_NOT_INSTALLED(8),

    /**
     * These two carry no description. INTERNAL_SERVER_ERROR becomes SERVICE_UNAVAILABLE in to()
     * and has its own text in toErrorText, while SANDBOX_NOT_SUPPORT only has a text.
     */
    INTERNAL_SERVER_ERROR(100023),
    SANDBOX_NOT_SUPPORT(100025),
    /** 商品已下架或不存在 */
    ITEM_NOT_FOUND(100001),
    /** 商品数据变更 */
    ITEM_INFO_CHANGE(100017),
    /** 不可重复购买非消耗类产品 */
    REPEAT_PURCHASE_NON_CONSUMABLE_GOODS(100002),
    /** 请稍候再试 */
    PAYMENT_TOO_MANY_REQUEST(100003),
    /** 订单号无效或不存在 */
    ORDER_NOT_FOUND(100004),
    /** 创建订单失败 */
    ORDER_CREATE_FAILED(100005),
    /** 订单超时 */
    ORDER_TIMEOUT(100008),
    /** 分区校验失败 */
    ORDER_VERIFY_ERROR(100018),
    /** Sku 中 地区不允许修改 */
    REGION_NOT_EDITABLE(100007),
    /** 已达到 Rate Limit 上限 */
    RATE_LIMIT_EXCEEDED(100029),

    /** 本商品中有一笔仍在处理中的交易。请等商品交易处理完毕后再试。 */
    PRODUCT_HAS_UNFINISHED_PURCHASE(100030),

    /** 支付失败，请尝试更换支付方式 */
    PAYMENT_FAILED(100021),
    /** 支付区域无效 */
    PAYMENT_INVALID_REGION(100020),

    /** 交易失败，由于第三方支付链接未传递 */
    PAYMENT_RETURN_URL_NOT_FOUND(100028),

    /** 检测到该订单已支付成功，无法重复支付 */
    PAYMENT_ALREADY_PAID(100006),

    /** 支付状态失败 */
    ORDER_NOT_APPROVED(100024),

    /** 不能支持开发者设置的货币 */
    PAYMENT_CURRENCY_CODE_NOT_SUPPORT(100026);

    companion object {

        /**
         * Scans the constants in declaration order and returns the one whose code matches, or null
         * when none does. An unknown value such as 9 therefore gives null, not UNKNOWN, and since
         * all codes are distinct at most one can match.
         */
        fun fromInt(code: Int): ErrorCode? {
            for (e in values()) {
                if (e.code == code) return e
            }
            return null
        }
    }

    /**
     * Several constants share a result; for example, ORDER_TIMEOUT and ORDER_NOT_FOUND both become
     * BILLING_UNAVAILABLE. Any constant not listed, including UNKNOWN, TIME_NOT_SYNC and
     * PAYMENT_FAILED, falls through to ERROR.
     */
    fun to(): TapPaymentResponseCode {
        return when (this) {
            RATE_LIMIT_EXCEEDED,
            PAYMENT_TOO_MANY_REQUEST -> TapPaymentResponseCode.RATE_LIMIT_EXCEEDED
            REPEAT_PURCHASE_NON_CONSUMABLE_GOODS,
            PRODUCT_HAS_UNFINISHED_PURCHASE -> TapPaymentResponseCode.ITEM_ALREADY_OWNED
            ITEM_NOT_FOUND -> TapPaymentResponseCode.ITEM_UNAVAILABLE
            NETWORK_ERROR -> TapPaymentResponseCode.NETWORK_ERROR
            ORDER_CREATE_FAILED,
            ORDER_TIMEOUT,
            ORDER_VERIFY_ERROR,
            ORDER_NOT_FOUND -> TapPaymentResponseCode.BILLING_UNAVAILABLE
            NOT_SUPPORT_PAYMENT -> TapPaymentResponseCode.FEATURE_NOT_SUPPORTED
            // A repeated order confirmation is reported to the caller the same way as a cancel.
            PAYMENT_DOUBLE_CONFIRM_ERROR,
            PAYMENT_CANCEL -> TapPaymentResponseCode.USER_CANCELED
            INTERNAL_SERVER_ERROR -> TapPaymentResponseCode.SERVICE_UNAVAILABLE
            NOT_LOGIN -> TapPaymentResponseCode.NOT_LOGIN
            PAYMENT_ALREADY_PAID -> TapPaymentResponseCode.PAYMENT_ALREADY_PAID
            else -> TapPaymentResponseCode.ERROR
        }
    }
}
