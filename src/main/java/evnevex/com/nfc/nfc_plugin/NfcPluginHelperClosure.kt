package evnevex.com.nfc.nfc_plugin

import android.app.Activity
import kotlin.jvm.internal.FunctionReferenceImpl

internal class NfcPluginHelperClosure(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, NfcPlugin::class.java, "getActualActivity", "getActualActivity()Landroid/app/Activity;", 0),
    Function0<Activity> {
    public override fun invoke(): Activity {
        return (this.receiver as NfcPlugin).getActualActivity()
    }
}
