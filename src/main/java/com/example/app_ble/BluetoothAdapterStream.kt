package com.example.app_ble

import io.flutter.plugin.common.EventChannel
import kotlin.jvm.functions.Function0

class BluetoothAdapterStream(private val function: Function0<Any?>? = null) : EventChannel.StreamHandler {

    var eventSink: EventChannel.EventSink? = null
        private set

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events

        // on listen deliver the current state
        if (function != null && events != null) {
            events.success(
                mapOf(
                    Pair<Any, Any?>("type", "state"),
                    Pair("state", function()),
                )
            )
        }
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }
}
