/*
 * Parses a raw reply frame into either an error byte or a payload, using the first byte as the
 * status. Equality and hashing are overridden because a data class compares ByteArray fields by
 * reference, while these compare the payload by content.
 */
package evnevex.com.nfc.nfc_plugin

data class NfcFtmResponse(
    val error: NfcFtmErrorResponse?,
    val rspData: ByteArray?,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as NfcFtmResponse

        if (error != other.error) return false
        if (rspData != null) {
            if (other.rspData == null) return false
            if (!rspData.contentEquals(other.rspData)) return false
        } else if (other.rspData != null) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the same two fields as equals, so equal responses always hash alike.
        var result = error?.hashCode() ?: 0
        result = 31 * result + (rspData?.contentHashCode() ?: 0)
        return result
    }

    companion object {
        @Throws(NfcEvnevexError::class)
        fun fromResponse(array: ByteArray): NfcFtmResponse {
            // Rejects an empty frame before array[0] is read.
            if (array.isEmpty()) {
                throw NfcEvnevexError(errorType = NfcEvnevexErrorType.ComOpFailed)
            }

            // A non-zero first byte marks an error frame
            val ftmFrameError = !(array[0].toInt() == 0)

            // For example, [0x00, 0x11, 0x22] gives the payload [0x11, 0x22], while [0x05, 0x07,
            // 0x09] gives error 0x07 and ignores the rest.
            if (array.size > 1) {
                return if (ftmFrameError) {
                    NfcFtmResponse(
                            NfcFtmErrorResponse(array[1]
                            ), null
                    )
                } else {
                    NfcFtmResponse(
                            null, array.copyOfRange(1, array.size)
                    )
                }
            } else {
                // A lone non-zero status byte has no error byte after it, so the fixed code 0x80
                // is reported.
                return if (ftmFrameError) {
                    NfcFtmResponse(
                            NfcFtmErrorResponse(0x80.toByte()), null
                    )
                } else {
                    // A lone zero byte means success with no payload, so both fields are null.
                    NfcFtmResponse(null, null)
                }
            }

        }
    }

}
