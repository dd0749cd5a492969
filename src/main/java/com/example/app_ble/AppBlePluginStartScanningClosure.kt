/*
 * Adapts an AppBlePlugin into an Int callback that forwards each scanning error code to
 * scannerFailed.
 */
package com.example.app_ble


internal class AppBlePluginStartScanningClosure(private val receiver: AppBlePlugin) :
    Function1<Int, Unit>
{
    override fun invoke(errorCode: Int) {
        this.receiver.scannerFailed(errorCode)
    }
}
