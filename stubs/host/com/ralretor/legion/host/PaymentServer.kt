// Stand-in for the payment server, a billing service that can't be had here: products, orders and checkout
// transactions in memory, from catalogue.json. It answers unpaid: only markPaid, called by a test, pays anything.
package com.ralretor.legion.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class PaymentServer(catalogue: File = File("stubs/host/catalogue.json")) : AutoCloseable {

    private class Failure(val code: Int, message: String) : Exception(message)

    private class Order(
        val id: String, val product: JsonObject, val openId: String, val extra: String?, val transactionId: String
    ) {
        var state = PAYMENT_PENDING
        val orderToken = UUID.randomUUID().toString()
        val purchaseToken = UUID.randomUUID().toString()
        val time = System.currentTimeMillis()
    }

    private class Transaction(
        val id: String, val referenceOrderId: String, val price: JsonObject, val body: JsonObject, val type: String
    ) {
        var status = PROCESSING
        var method: JsonObject? = null
        var authCode: String? = null
        val createTime = System.currentTimeMillis()
        var updateTime = createTime
    }

    private val data = Json.parseToJsonElement(catalogue.readText()).jsonObject
    private val static = File(catalogue.parentFile, "static")
    private val products = data.getValue("products").jsonArray.associateBy { it.str("id")!! }
    private val methods = data.getValue("methods").jsonArray.map { it.jsonObject }
    private val orders = mutableMapOf<String, Order>()
    private val transactions = mutableMapOf<String, Transaction>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
    }

    fun start(): PaymentServer = apply { http.start() }

    override fun close() = http.stop(0)

    /**
     * What a provider's payment confirmation would do: the transaction (by its id or its order's id) becomes
     * SUCCESS and its order, if any, PAID. Tests call this; nothing over HTTP can.
     */
    @Synchronized
    fun markPaid(id: String) {
        val transaction = transactions[id] ?: transactions.getValue(orders.getValue(id).transactionId)
        transaction.apply { status = SUCCESS; updateTime = System.currentTimeMillis() }
        orders[transaction.referenceOrderId]?.state = PAID
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path.startsWith("/static/") || path == "/alipay/wap" || path == "/generic/pay") {
            return page(exchange, path)
        }
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
        val openId = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: ""
        val reply = try {
            buildJsonObject { put("success", true); put("data", route(path, query, body, openId)) }
        } catch (e: Failure) {
            buildJsonObject {
                put("success", false)
                put("data", buildJsonObject { put("code", e.code); put("error", "business_code_error"); put("msg", e.message) })
            }
        }
        send(exchange, 200, "application/json", reply.toString().toByteArray())
    }

    private fun route(path: String, query: Map<String, String>, body: JsonObject, openId: String): JsonElement =
        when (path) {
            "/iap/v1/products" -> {
                val ids = query["product_ids"].orEmpty().split(",").filter { it.isNotEmpty() }
                buildJsonObject {
                    put("list", JsonArray(ids.mapNotNull { products[it] }.map(::productJson)))
                    put("unavailable_product_ids", JsonArray(ids.filter { it !in products }.map(::JsonPrimitive)))
                    put("app_info", appInfo())
                }
            }
            "/order/v2/create" -> {
                val product = products[body.str("goods_open_id")]?.jsonObject ?: throw Failure(ITEM_NOT_FOUND, "unknown product")
                val order = Order(newId("order"), product, openId, body.str("extra"), newId("txn"))
                transactions[order.transactionId] = Transaction(order.transactionId, order.id, priceJson(product), body, "IAP")
                orders[order.id] = order
                orderJson(order)
            }
            "/order/v1/detail" -> orderJson(order(query["order_id"]))
            "/order/v1/close" -> order(body.str("order_id")).let { order ->
                transactions.getValue(order.transactionId).let { if (it.status != SUCCESS) it.status = FAILURE }
                orderJson(order)
            }
            "/order/v1/unfinished-list" -> buildJsonObject {
                put("list", JsonArray(orders.values.filter { it.openId == query["open_id"] && it.state == PAID }.map(::orderJson)))
            }
            "/order/v1/finish" -> {
                val order = order(body.str("order_id"))
                if (order.purchaseToken != body.str("purchase_token")) throw Failure(ORDER_NOT_FOUND, "unknown purchase token")
                when (order.state) {
                    COMPLETED -> throw Failure(ORDER_VERIFY_ERROR, "order already finished")
                    PAID -> order.state = COMPLETED
                    else -> throw Failure(ORDER_NOT_APPROVED, "order not paid")
                }
                orderJson(order)
            }
            "/checkout/v1/payments" -> checkout(body)
            "/checkout/v1/payments-config" -> buildJsonObject {
                put("methods", buildJsonObject {
                    methods.forEach { m ->
                        put(m.str("method")!!, buildJsonObject { put("provider", m.str("provider")); put("is_generic", m.flag("generic")) })
                    }
                })
            }
            "/checkout/v1/params" -> buildJsonObject {
                put("list", JsonArray(methods.map { it.str("provider") }.distinct().map {
                    buildJsonObject { put("provider", it); put("params", JsonObject(emptyMap())) }
                }))
            }
            "/checkout/v1/create" -> {
                val transaction = Transaction(
                    newId("txn"), body.str("reference_order_id") ?: "", body["price"]!!.jsonObject, body, body.str("type") ?: "DEFAULT"
                )
                transactions[transaction.id] = transaction
                payReply(transaction, body)
            }
            "/checkout/v1/pay" -> payReply(transaction(body), body)
            "/checkout/v1/confirm" -> transactionJson(transaction(body))
            "/checkout/v1/authorize" -> transaction(body).let { it.authCode = body.str("params_nonce"); transactionJson(it) }
            "/checkout/v1/cancel" -> transaction(body).let {
                if (it.status == SUCCESS) throw Failure(PAYMENT_ALREADY_PAID, "transaction already paid")
                it.status = FAILURE
                transactionJson(it)
            }
            "/checkout/v1/refund" -> transaction(body).let {
                if (it.status != SUCCESS) throw Failure(ORDER_NOT_APPROVED, "transaction not paid")
                it.status = REFUND_SUCCESS
                transactionJson(it)
            }
            else -> throw Failure(UNKNOWN, "no such path: $path")
        }

    /**
     * The checkout sheet: the region, the product and the methods with their prices, those behind "view all" last.
     */
    private fun checkout(body: JsonObject): JsonObject {
        val price = body["price"]?.jsonObject ?: throw Failure(ITEM_NOT_FOUND, "no price")
        val app = data.getValue("app_info").jsonObject
        val (shown, hidden) = methods.partition { !it.flag("view_all") }
        return buildJsonObject {
            put("region", data.getValue("region"))
            put("product", buildJsonObject {
                put("name", body["goods_detail"]?.jsonObject?.str("name"))
                put("summary", app.str("title"))
                put("app_icon", baseUrl + app.str("icon"))
                put("price", price)
            })
            put("methods", JsonArray((shown + hidden).map { methodJson(it, price) }))
            put("selected_method", methods.firstOrNull { it.flag("preselected") }?.str("method"))
            put("visible_method_count", shown.size)
        }
    }

    private fun payReply(transaction: Transaction, body: JsonObject): JsonObject {
        val name = body.str("method")
        val method = methods.firstOrNull { it.str("method") == name && it.flag("activated") }
            ?: throw Failure(PAYMENT_FAILED, "method not available: $name")
        transaction.method = methodJson(method, transaction.price, body.str("method_type"))
        transaction.updateTime = System.currentTimeMillis()
        val params = when {
            method.flag("generic") -> buildJsonObject {
                put("open_url", "$baseUrl/generic/pay?transaction_id=${transaction.id}&return_url=${body.str("params_return_url")}")
            }
            name == "alipay_cn_app" -> buildJsonObject {
                put("order_str", "out_trade_no=${transaction.id}&total_amount=${transaction.price.str("amount")}&subject=Legion")
            }
            else -> buildJsonObject { put("order_url", "$baseUrl/alipay/wap?out_trade_no=${transaction.id}") }
        }
        return buildJsonObject { put("transaction", transactionJson(transaction)); put("params", params) }
    }

    private fun page(exchange: HttpExchange, path: String) {
        val file = File(static, path.removePrefix("/static/"))
        when {
            path.startsWith("/static/") && file.isFile -> send(exchange, 200, "image/png", file.readBytes())
            path.startsWith("/static/") -> send(exchange, 404, "text/plain", "not found".toByteArray())
            else -> send(exchange, 200, "text/html", "<html><body>Pay ${exchange.requestURI.query}</body></html>".toByteArray())
        }
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun order(id: String?) = orders[id] ?: throw Failure(ORDER_NOT_FOUND, "unknown order $id")

    private fun transaction(body: JsonObject) = transactions[body.str("transaction_id")]
        ?: transactions.values.firstOrNull { it.referenceOrderId == body.str("reference_order_id") }
        ?: throw Failure(ORDER_NOT_FOUND, "unknown transaction")

    private fun appInfo() = data.getValue("app_info").jsonObject.let { app ->
        buildJsonObject {
            put("id", app["id"]!!)
            put("title", app["title"]!!)
            put("icon", buildJsonObject { put("url", baseUrl + app.str("icon")) })
        }
    }

    private fun productJson(product: JsonElement) = product.jsonObject.let { p ->
        buildJsonObject {
            put("id", p["id"]!!)
            put("type", p["type"]!!)
            put("name", p["name"]!!)
            put("description", p["description"]!!)
            put("price", priceJson(p))
            put("region_id", data.getValue("region").jsonObject["id"]!!)
        }
    }

    private fun priceJson(p: JsonObject) = buildJsonObject {
        listOf("amount", "currency", "format_price", "original_price", "discount_rate").forEach { key -> p[key]?.let { put(key, it) } }
    }

    private fun methodJson(m: JsonObject, price: JsonObject, type: String? = null) = buildJsonObject {
        listOf("method", "provider", "text", "activated").forEach { key -> put(key, m[key]!!) }
        put("type", type ?: "CHECKOUT_PAYMENT")
        put("price", price)
    }

    private fun orderJson(order: Order) = buildJsonObject {
        put("id", order.id)
        put("state", order.state)
        put("obfuscated_account_id", order.extra)
        put("item_id", order.product["id"]!!)
        put("quantity", 1)
        put("order_token", order.orderToken)
        put("purchase_token", order.purchaseToken)
        put("purchase_time", order.time)
        put("price", priceJson(order.product))
        put("transaction_id", order.transactionId)
    }

    private fun transactionJson(t: Transaction) = buildJsonObject {
        put("transaction_id", t.id)
        put("reference_order_id", t.referenceOrderId)
        put("status", t.status)
        put("description", t.body.str("description"))
        put("price", t.price)
        put("extra", t.body.str("extra"))
        put("create_time", t.createTime)
        put("update_time", t.updateTime)
        put("method", t.method ?: JsonNull)
        put("type", t.type)
    }

    private fun newId(prefix: String) = prefix + "_" + UUID.randomUUID().toString().substring(0, 8)

    private companion object {
        // order states and transaction statuses as their codes
        const val PAYMENT_PENDING = 1
        const val PAID = 2
        const val COMPLETED = 3
        const val PROCESSING = 10
        const val SUCCESS = 11
        const val FAILURE = 12
        const val REFUND_SUCCESS = 21

        // business error codes
        const val UNKNOWN = 100000
        const val ITEM_NOT_FOUND = 100001
        const val ORDER_NOT_FOUND = 100004
        const val PAYMENT_ALREADY_PAID = 100006
        const val ORDER_VERIFY_ERROR = 100018
        const val PAYMENT_FAILED = 100021
        const val ORDER_NOT_APPROVED = 100024

        fun JsonElement.str(key: String) = (jsonObject[key] as? JsonPrimitive)?.takeIf { it.isString || it !is JsonNull }?.content
        fun JsonObject.flag(key: String) = (this[key] as? JsonPrimitive)?.boolean ?: false
    }
}
