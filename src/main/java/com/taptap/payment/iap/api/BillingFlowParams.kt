/*
 * Holds the inputs for starting a purchase: the product to buy, wrapped in ProductDetailsParams,
 * and an account id string. Both types are filled through builders obtained from newBuilder().
 * Setters return the builder for chaining, and build() copies the current values into a new object
 * whose properties cannot be changed from outside. Nothing is validated, so either value may still
 * be null.
 */
package com.taptap.payment.iap.api

import com.taptap.payment.iap.api.bean.ProductDetails

class BillingFlowParams {
    class ProductDetailsParams private constructor(builder: Builder) {
        val productDetails: ProductDetails?

        class Builder {
            fun setProductDetails(productDetails: ProductDetails?): Builder {
                this.productDetails = productDetails
                return this
            }

            fun build() = ProductDetailsParams(this)

            internal var productDetails: ProductDetails? = null
        }

        companion object {
            @JvmStatic
            fun newBuilder(): Builder {
                return Builder()
            }
        }

        /**
         * Copies the builder's value once, so later changes to that builder do not reach this
         * instance.
         */
        init {
            productDetails = builder.productDetails
        }
    }

    class Builder {
        fun setProductDetailsParams(productDetailsParams: ProductDetailsParams?): Builder {
            this.productDetailsParams = productDetailsParams
            return this
        }

        fun build(): BillingFlowParams {
            // Each call creates a new object, so one builder can produce several independent
            // params.
            val sdkParams = BillingFlowParams()
            sdkParams.obfuscatedAccountId = obfuscatedAccountId
            sdkParams.productDetailsParams = productDetailsParams
            return sdkParams
        }

        private var obfuscatedAccountId: String? = null

        fun setObfuscatedAccountId(obfuscatedAccountId: String?): Builder {
            this.obfuscatedAccountId = obfuscatedAccountId
            return this
        }

        private var productDetailsParams: ProductDetailsParams? = null
    }

    /**
     * The private setter still lets the nested Builder assign it, because Builder is declared
     * inside this class.
     */
    var obfuscatedAccountId: String? = null
        private set

    var productDetailsParams: ProductDetailsParams? = null
        private set

    companion object {
        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }
}
