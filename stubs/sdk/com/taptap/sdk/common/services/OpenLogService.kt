// Stand-in for the base SDK's event log service; this stand-in's implementation writes each event to the log
// (tag "OpenLog") and keeps nothing.
package com.taptap.sdk.common.services

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.ServiceManager

interface OpenLogService : ServiceManager.Service {
    fun obtainOpenlog(name: String, version: String): ITapOpenlog
}

internal class LogOpenLogService : OpenLogService {
    override fun obtainOpenlog(name: String, version: String): ITapOpenlog = object : ITapOpenlog {
        override fun logBusiness(action: String, properties: Map<String, String>) =
            TapLogger.logd("OpenLog", "$name/$version business $action $properties")

        override fun logTechnology(action: String, properties: Map<String, String>) =
            TapLogger.logd("OpenLog", "$name/$version technology $action $properties")
    }
}
