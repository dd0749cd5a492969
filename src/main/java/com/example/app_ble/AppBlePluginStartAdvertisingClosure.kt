/*
 * Adapts an AppBlePlugin into an Int callback that forwards each advertising error code to
 * advertisingFailed.
 */
package com.example.app_ble


internal class AppBlePluginStartAdvertisingClosure(private val receiver: AppBlePlugin) :
    Function1<Int, Unit> {
    override fun invoke(errorCode: Int) {
        this.receiver.advertisingFailed(errorCode)
    }
}
