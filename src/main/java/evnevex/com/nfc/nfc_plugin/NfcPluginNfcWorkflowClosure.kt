package evnevex.com.nfc.nfc_plugin

import android.nfc.tech.NfcV
import kotlin.jvm.internal.FunctionReferenceImpl

internal class NfcPluginNfcWorkflowClosure(receiver: Any?) :
    FunctionReferenceImpl(
        3,
        receiver,
        NfcPlugin::class.java,
        "getActualTag",
        "getActualTag(Landroid/nfc/tech/NfcV;Lwenglor/com/nfc/nfc_plugin/EvnevexNFCTask;Z)Landroid/nfc/tech/NfcV;",
        0
    ), Function3<NfcV, EvnevexNFCTask, Boolean, NfcV> {
    override fun invoke(
        p1: NfcV,
        p2: EvnevexNFCTask,
        p3: Boolean
    ): NfcV {
        return (this.receiver as NfcPlugin).getActualTag(p1, p2, p3)
    }
}
