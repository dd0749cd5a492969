/*
 * Wraps NfcPlugin.getActualActivity as a no-argument function that may return null.
 */
package evnevex.com.nfc.nfc_plugin

import android.app.Activity

internal class NfcPluginHelperClosure(private val receiver: NfcPlugin) :
    Function0<Activity?> {
    public override fun invoke(): Activity? {
        return this.receiver.getActualActivity()
    }
}
