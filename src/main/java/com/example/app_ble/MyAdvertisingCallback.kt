package com.example.app_ble

import android.app.Activity
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import kotlin.jvm.functions.Function1

class MyAdvertisingCallback (
    private val activity: Activity?,
    private val bleAdapterStream: BluetoothAdapterStream,
    private val callErrorHandler:  Function1<Int, Any?>

) : AdvertiseCallback() {

    override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
        activity?.runOnUiThread {
            bleAdapterStream.eventSink?.success(
                mapOf(
                    Pair<Any, Any?>("type", "isAdvertising"),
                    Pair<Any, Any?>("state", true),
                )
            )
        }
    }

    override fun onStartFailure(errorCode: Int) {

        // advertising error codes are reported with an offset of 100
        callErrorHandler.invoke(errorCode + 100)

        activity?.runOnUiThread {
            bleAdapterStream.eventSink?.success(
                mapOf(
                    Pair<Any, Any?>("type", "isAdvertising"),
                    Pair<Any, Any?>("state", false),
                )
            )
        }

    }
}
