/*
 * Describes a product-details query as a list of Product entries, each pairing a product id with a
 * product type string. Both levels use builders: setters store the values, and build() hands the
 * builder to a constructor whose init block copies them into read-only properties.
 */
package com.taptap.payment.iap.api

/**
 * Unlike Product's constructor, this one is public, so callers can also pass a Builder to it
 * directly.
 */
class QueryProductDetailsParams(builder: Builder) {
    class Product private constructor(builder: Builder) {
        class Builder {
            fun setProductId(productId: String?): Builder {
                this.productId = productId
                return this
            }

            fun setProductType(productType: String?): Builder {
                this.productType = productType
                return this
            }

            fun build(): Product {
                return Product(this)
            }

            internal var productId: String? = null
            internal var productType: String? = null
        }

        val productId: String?
        val productType: String?

        companion object {
            @JvmStatic
            fun newBuilder(): Builder {
                return Builder()
            }
        }

        /**
         * Runs once at construction, so values set on the builder afterwards do not affect this
         * Product.
         */
        init {
            productId = builder.productId
            productType = builder.productType
        }
    }

    class Builder {
        /**
         * No check is made here, so a null or empty list is accepted as is.
         */
        fun setProductList(productList: List<Product>?): Builder {
            this.productList = productList
            return this
        }

        fun build(): QueryProductDetailsParams {
            return QueryProductDetailsParams(this)
        }

        internal var productList: List<Product>? = null

    }

    val productList: List<Product>?

    companion object {
        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }

    /**
     * Copies the list reference held by the builder at build time.
     */
    init {
        productList = builder.productList
    }

}
