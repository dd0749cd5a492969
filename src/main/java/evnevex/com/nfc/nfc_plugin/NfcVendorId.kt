/*
 * Holds the vendor identifier constant ST with its fixed byte value.
 */
package evnevex.com.nfc.nfc_plugin

enum class NfcVendorId(val value: Byte) {
    ST(0x02)
}
