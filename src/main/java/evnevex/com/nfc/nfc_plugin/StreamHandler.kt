/*
 * Event stream handler that only stores the listener's sink. onListen keeps it and onCancel clears
 * it, so eventSink reads null while nobody listens.
 */
package evnevex.com.nfc.nfc_plugin

import io.flutter.plugin.common.EventChannel

class StreamHandler : EventChannel.StreamHandler {

    var eventSink: EventChannel.EventSink? = null
        private set

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }
}
