/*
 * Packs a client id and an open id for a purchases query; the private constructor copies both from
 * Builder, and either may be null.
 */
package com.taptap.payment.iap.api

class QueryPurchasesParams private constructor(builder: Builder) {
    class Builder {
        fun setClientId(clientId: String?): Builder {
            this.clientId = clientId
            return this
        }

        fun setOpenId(openId: String?): Builder {
            this.openId = openId
            return this
        }

        fun build(): QueryPurchasesParams {
            return QueryPurchasesParams(this)
        }

        internal var clientId: String? = null
        internal var openId: String? = null
    }

    val openId: String?
    val clientId: String?

    companion object {
        // Lacks @JvmStatic, unlike the other params classes, so Java callers reach it through
        // QueryPurchasesParams.Companion.newBuilder().
        fun newBuilder(): Builder {
            return Builder()
        }
    }

    init {
        openId = builder.openId
        clientId = builder.clientId
    }
}
