package evnevex.com.nfc.nfc_plugin

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NfcPluginDoTasksClosure2x1(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        NfcPlugin::class.java,
        "finishTask",
        "finishTask(Lwenglor/com/nfc/nfc_plugin/EvnevexNFCTask;)V",
        0
    ), Function1<EvnevexNFCTask, Unit> {
    override fun invoke(p1: EvnevexNFCTask) {
        (this.receiver as NfcPlugin).finishTask(p1)
    }
}
