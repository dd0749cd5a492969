/*
 * Wraps an AppBlePlugin as a no-argument function, so each invocation reads the plugin's current
 * status as an Int.
 */
package com.example.app_ble


// bound reference to AppBlePlugin.getStatus
internal class AppBlePluginBleAdapterStreamClosure(private val receiver: AppBlePlugin) :
    Function0<Int>
{
    override fun invoke(): Int {
        return this.receiver.getStatus()
    }
}
