/*
 * Formats a numeric error code as text, adding the extra code when present, e.g. 4 and 2 give "4 -
 * 2".
 */
package evnevex.com.nfc.nfc_plugin

class NfcErrorCode (private val code: Int, private val extraCode: Int?) {
    val text: String
        get() {
            return if (extraCode != null) {
                "$code - $extraCode"
            } else {
                "$code"
            }
        }
}
