package com.example.app_ble

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// bound reference to AppBlePlugin.getStatus
internal class AppBlePluginBleAdapterStreamClosure(receiver: AppBlePlugin) :
    FunctionReferenceImpl(
        0, receiver, AppBlePlugin::class.java, "getStatus", "getStatus()I", 0
    ), Function0<Int>
{
    override fun invoke(): Int {
        return (this.receiver as AppBlePlugin).getStatus()
    }
}
