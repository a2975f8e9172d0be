// Stand-in for the base SDK's request parameters: method, path, query and JSON body of one request.
package com.taptap.sdk.kit.internal.http.param

import com.taptap.sdk.kit.internal.http.TapHttp
import org.json.JSONObject

/** [P] is the concrete param type, returned by the add* calls for chaining. */
abstract class AbsTapHttpParam<P : AbsTapHttpParam<P>> internal constructor(
    internal val http: TapHttp,
    internal val method: String,
    internal val path: String,
) {
    internal val query = LinkedHashMap<String, String>()
    internal var body: JSONObject? = null

    /** A null value leaves the key out. */
    fun addQuery(key: String, value: String?): P {
        if (value != null) query[key] = value
        return self()
    }

    fun addBody(body: JSONObject): P {
        this.body = body
        return self()
    }

    @Suppress("UNCHECKED_CAST")
    private fun self() = this as P

    internal class Get(http: TapHttp, path: String) : AbsTapHttpParam<Get>(http, "GET", path)

    internal class PostJson(http: TapHttp, path: String) : AbsTapHttpParam<PostJson>(http, "POST", path)
}
