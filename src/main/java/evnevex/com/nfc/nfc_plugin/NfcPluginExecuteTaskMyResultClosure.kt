package evnevex.com.nfc.nfc_plugin

import android.nfc.tech.NfcV

internal class NfcPluginExecuteTaskMyResultClosure(private val receiver: Any?) :
    Function5<NfcV, NFCMemoryVersion, String, Any?, ScanTask, Any?> {
    override fun invoke(
        p1: NfcV,
        p2: NFCMemoryVersion,
        p3: String,
        p4: Any?,
        p5: ScanTask
    ): Any? {
        return (this.receiver as NfcPlugin).resultHandler(p1, p2, p3, p4, p5)
    }
}
