package evnevex.com.nfc.nfc_plugin

import android.nfc.tech.NfcV
import kotlin.jvm.internal.FunctionReferenceImpl

internal class NfcPluginExecuteTaskMyResultClosure(receiver: Any?) :
    FunctionReferenceImpl(
        5,
        receiver,
        NfcPlugin::class.java,
        "resultHandler",
        "resultHandler(Landroid/nfc/tech/NfcV;Lwenglor/com/nfc/nfc_plugin/NFCMemoryVersion;Ljava/lang/String;Ljava/lang/Object;Lwenglor/com/nfc/nfc_plugin/ScanTask;)Ljava/lang/Object;",
        0
    ), Function5<NfcV, NFCMemoryVersion, String, Any?, ScanTask, Any?> {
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
