/*
 * Exception that carries an error category, plus an optional code and developer message.
 */
package evnevex.com.nfc.nfc_plugin

class NfcEvnevexError constructor(
    val errorType: NfcEvnevexErrorType,
    val code: NfcErrorCode? = null,
    val devMsg: LogDevMessages? = null
) : Exception()
