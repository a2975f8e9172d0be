/*
 * Marker service type that the core's TapSDKManager implements.
 */
package com.taptap.payment.protocol

import com.taptap.sdk.servicemanager.ServiceManager

interface ITapSDKManager : ServiceManager.Service
