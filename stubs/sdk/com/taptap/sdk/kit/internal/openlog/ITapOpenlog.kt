// Stand-in for the base SDK's event log handle.
package com.taptap.sdk.kit.internal.openlog

interface ITapOpenlog {
    fun logBusiness(action: String, properties: Map<String, String>)
    fun logTechnology(action: String, properties: Map<String, String>)
}
