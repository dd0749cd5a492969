/*
 * A one-argument function object that forwards its task to finishTask on the receiver.
 */
package evnevex.com.nfc.nfc_plugin


internal class NfcPluginExecuteTaskThreadClosure(private val receiver: NfcPlugin) :
    Function1<EvnevexNFCTask, Unit> {
    override fun invoke(task: EvnevexNFCTask) {
        this.receiver.finishTask(task)
    }
}
