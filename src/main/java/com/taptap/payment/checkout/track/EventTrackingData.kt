/*
 * Flattens a tracking event into a string map. action is always present. Each optional field is
 * added only when it is non-null. JSON objects are stored as their serialized text.
 */
package com.taptap.payment.checkout.track

import org.json.JSONObject

data class EventTrackingData(
    val action: String,
    val page: String? = null,
    val objectType: String? = null,
    val args: JSONObject? = null,
    val ctx: JSONObject? = null,
    val extra: JSONObject? = null
) {

    fun toMap(): Map<String, String> {
        val map = mutableMapOf<String, String>()

        map["action"] = action

        page?.let {
            map["page"] = it
        }

        objectType?.let {
            map["object_type"] = it
        }

        // JSONObject.toString gives compact JSON text, so args, ctx and extra each become one
        // string value.
        args?.let {
            map["args"] = it.toString()
        }

        ctx?.let {
            map["ctx"] = it.toString()
        }

        extra?.let {
            map["extra"] = it.toString()
        }

        return map
    }
}
