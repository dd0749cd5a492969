/*
 * Routes a MethodChannel reply to one handler, together with the NFC tag, version, product name
 * and scan task fixed at construction.
 */
package evnevex.com.nfc.nfc_plugin

import android.nfc.tech.NfcV
import io.flutter.plugin.common.MethodChannel

class MyResult(
    private val nfcV: NfcV,
    private val scannedVersion: NFCMemoryVersion,
    private val productName: String,
    private val task: ScanTask,
    private val handler: (NfcV, NFCMemoryVersion, String, Any?, ScanTask) -> Any?
) : MethodChannel.Result {
    override fun success(result: Any?) {
        handler(nfcV, scannedVersion, productName, result, task)
    }

    /**
     * Error details are dropped; the handler gets null, the same as for notImplemented and a null
     * success.
     */
    override fun error(
        errorCode: String, errorMessage: String?, errorDetails: Any?) {
        handler(nfcV, scannedVersion, productName, null, task)
    }

    override fun notImplemented() {
        handler(nfcV, scannedVersion, productName, null, task)
    }
}
