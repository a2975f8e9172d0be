/*
 * Core implementation of the ITapSDKManager service; it adds no members.
 */
package com.taptap.payment.core.initializer

import com.taptap.payment.protocol.ITapSDKManager

class TapSDKManager : ITapSDKManager
