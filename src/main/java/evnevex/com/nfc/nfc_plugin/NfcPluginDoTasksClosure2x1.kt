package evnevex.com.nfc.nfc_plugin


internal class NfcPluginDoTasksClosure2x1(private val receiver: Any?) :
    Function1<EvnevexNFCTask, Unit> {
    override fun invoke(p1: EvnevexNFCTask) {
        (this.receiver as NfcPlugin).finishTask(p1)
    }
}
