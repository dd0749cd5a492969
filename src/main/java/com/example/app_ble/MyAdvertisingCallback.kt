/*
 * Reports the outcome of starting BLE advertising. Success or failure posts an isAdvertising event
 * through the shared adapter stream on the UI thread, and a failure also passes an offset error
 * code to the error handler.
 */
package com.example.app_ble

import android.app.Activity
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings

class MyAdvertisingCallback (
    private val activity: Activity?,
    private val bleAdapterStream: BluetoothAdapterStream,
    private val callErrorHandler: (Int) -> Any?

) : AdvertiseCallback() {

    override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
        // With a null activity, or when no listener is attached, no event is sent.
        activity?.runOnUiThread {
            bleAdapterStream.eventSink?.success(
                mapOf(
                    "type" to "isAdvertising",
                    "state" to true,
                )
            )
        }
    }

    /**
     * The error handler runs on the callback's own thread before the UI-thread event; for example,
     * code 3 is passed as 103.
     */
    override fun onStartFailure(errorCode: Int) {

        // advertising error codes are reported with an offset of 100
        callErrorHandler.invoke(errorCode + 100)

        activity?.runOnUiThread {
            bleAdapterStream.eventSink?.success(
                mapOf(
                    "type" to "isAdvertising",
                    "state" to false,
                )
            )
        }

    }
}
