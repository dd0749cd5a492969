/*
 * Carries the single error byte that fromResponse takes from an error frame.
 */
package evnevex.com.nfc.nfc_plugin

data class NfcFtmErrorResponse(
    val errorCode: Byte,
)
