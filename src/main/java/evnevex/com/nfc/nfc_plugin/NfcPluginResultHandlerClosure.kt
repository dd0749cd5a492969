package evnevex.com.nfc.nfc_plugin


internal class NfcPluginResultHandlerClosure(private val receiver: Any?) :
    Function1<EvnevexNFCTask, Unit> {
    override fun invoke(p1: EvnevexNFCTask) {
        (this.receiver as NfcPlugin).finishTask(p1)
    }
}
