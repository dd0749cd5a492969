/*
 * Names three CRC variants as selectable values, with no computation attached.
 */
package evnevex.com.nfc.nfc_plugin

public enum class AlgCRC {
    CRC16OLD,
    CRC16,
    CRC32_MPEG,
    ;
}
