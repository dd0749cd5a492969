/*
 * Holds one request flag constant whose value is a fixed byte.
 */
package evnevex.com.nfc.nfc_plugin

enum class NfcIso15693EvnevexRequestFlags(val value: Byte) {
    DefaultRequest(0x02)
}
