package evnevex.com.nfc.nfc_plugin

import android.nfc.tech.NfcV

internal class NfcPluginNfcWorkflowClosure(private val receiver: Any?) :
    Function3<NfcV, EvnevexNFCTask, Boolean, NfcV> {
    override fun invoke(
        p1: NfcV,
        p2: EvnevexNFCTask,
        p3: Boolean
    ): NfcV {
        return (this.receiver as NfcPlugin).getActualTag(p1, p2, p3)
    }
}
