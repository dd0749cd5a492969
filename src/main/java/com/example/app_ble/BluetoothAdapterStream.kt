/*
 * Acts as a Flutter event-channel handler that keeps the active sink for other code to push events
 * through. When a listener attaches, it can send one initial state event built from the optional
 * supplier function.
 */
package com.example.app_ble

import io.flutter.plugin.common.EventChannel

class BluetoothAdapterStream(private val function: (() -> Any?)? = null) : EventChannel.StreamHandler {

    /**
     * This is null before onListen and after onCancel, so callers must use safe calls.
     */
    var eventSink: EventChannel.EventSink? = null
        private set

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events

        // on listen deliver the current state
        if (function != null && events != null) {
            // The supplier runs once for each listen, and its result may be null.
            events.success(
                mapOf(
                    "type" to "state",
                    "state" to function(),
                )
            )
        }
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }
}
