/*
 * Holds a three-part version parsed from fixed-width text and compared field by field elsewhere.
 */
package evnevex.com.nfc.nfc_plugin

data class FwSwVersion (val major: Int, val minor: Int, val patch: Int) {

   companion object {
   // Expects a 9-character string with two-digit major, minor and patch at positions 1, 4 and 7.
   @Throws(NfcEvnevexError::class)
   fun fromString(firmwareVersion: String): FwSwVersion{
            // Any other length, and any non-numeric field caught below, is reported as
            // HostFwReqMismatch.
            if (firmwareVersion.length != 9) {
                throw NfcEvnevexError(NfcEvnevexErrorType.HostFwReqMismatch)
            }
            try {
                // The ranges are inclusive, so 1..2 takes two characters; the characters at 0, 3
                // and 6 are not checked.
                val major = firmwareVersion.substring(1..2).toInt()
                val minor = firmwareVersion.substring(4..5).toInt()
                val patch = firmwareVersion.substring(7..8).toInt()
                return FwSwVersion(major, minor, patch)
            } catch (e: Exception) {
                throw NfcEvnevexError(NfcEvnevexErrorType.HostFwReqMismatch)
            }
        }
    }
}
