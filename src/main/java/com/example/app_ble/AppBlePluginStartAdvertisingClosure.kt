package com.example.app_ble

import kotlin.jvm.functions.Function1

internal class AppBlePluginStartAdvertisingClosure(private val receiver: AppBlePlugin) :
    Function1<Int, Unit> {
    override fun invoke(errorCode: Int) {
        this.receiver.advertisingFailed(errorCode)
    }
}
