/*
 * Adapts NfcPlugin.resultHandler to a five-argument function type so that it can be passed as a
 * callback value.
 */
package evnevex.com.nfc.nfc_plugin

import android.nfc.tech.NfcV

internal class NfcPluginExecuteTaskMyResultClosure(private val receiver: NfcPlugin) :
    Function5<NfcV, NFCMemoryVersion, String, Any?, ScanTask, Any?> {
    override fun invoke(
        tag: NfcV,
        version: NFCMemoryVersion,
        name: String,
        answer: Any?,
        task: ScanTask
    ): Any? {
        // The arguments are passed on in the same order.
        return this.receiver.resultHandler(tag, version, name, answer, task)
    }
}
