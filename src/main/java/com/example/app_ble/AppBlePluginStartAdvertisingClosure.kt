package com.example.app_ble

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AppBlePluginStartAdvertisingClosure(receiver: AppBlePlugin) :
    FunctionReferenceImpl(
        1,
        receiver,
        AppBlePlugin::class.java,
        "advertisingFailed",
        "advertisingFailed(I)V",
        0
    ),
    Function1<Int, Unit> {
    override fun invoke(errorCode: Int) {
        (this.receiver as AppBlePlugin).advertisingFailed(errorCode)
    }
}
