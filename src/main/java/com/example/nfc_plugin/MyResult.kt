/*
 * Adapts a Kotlin lambda to a Flutter MethodChannel.Result so that successful replies can be
 * consumed in code.
 */
package com.example.nfc_plugin

import android.util.Log
import io.flutter.plugin.common.MethodChannel

class MyResult(val handler: (Any?) -> Any?) : MethodChannel.Result {
    /**
     * Logs the value, then passes it to handler; error and notImplemented replies never reach
     * handler.
     */
    override fun success(result: Any?) {
        Log.i("Result", "$result")
        handler(result)
    }

    override fun error(
        errorCode: String,
        errorMessage: String?,
        errorDetails: Any?
    ) {
    }

    override fun notImplemented() {
    }

}
