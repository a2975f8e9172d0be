/*
 * Carries the purchase token and an optional id needed to finish a purchase, assembled through
 * Builder.
 */
package com.taptap.payment.iap.api

/**
 * The private constructor means instances come only from Builder.build().
 */
class FinishPurchaseParams private constructor() {
    class Builder {

        fun build(): FinishPurchaseParams {
            // Only the token is required: a token that was never set or was set to null throws
            // IllegalArgumentException, while an empty string passes and id may stay null.
            if (purchaseToken == null) {
                throw IllegalArgumentException("Purchase token must be set")
            }
            val finishPurchaseParams = FinishPurchaseParams()
            finishPurchaseParams.id = id
            finishPurchaseParams.purchaseToken = purchaseToken

            return finishPurchaseParams
        }

        fun setId(id: String?): Builder {
            this.id = id
            return this
        }

        fun setPurchaseToken(purchaseToken: String?): Builder {
            this.purchaseToken = purchaseToken
            return this
        }

        private var id: String? = null
        private var purchaseToken: String? = null
    }

    var id: String? = null
        private set
    var purchaseToken: String? = null
        private set

    companion object {
        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }
}
