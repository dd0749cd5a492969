/*
 * Exposes NfcPlugin.getActualTag as a three-argument function that returns an NfcV tag.
 */
package evnevex.com.nfc.nfc_plugin

import android.nfc.tech.NfcV

internal class NfcPluginNfcWorkflowClosure(private val receiver: NfcPlugin) :
    Function3<NfcV, EvnevexNFCTask, Boolean, NfcV> {
    override fun invoke(
        tag: NfcV,
        task: EvnevexNFCTask,
        connect: Boolean
    ): NfcV {
        // The connect flag is passed on to getActualTag unchanged.
        return this.receiver.getActualTag(tag, task, connect)
    }
}
