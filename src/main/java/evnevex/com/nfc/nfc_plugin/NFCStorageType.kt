/*
 * Storage kinds for tag memory, each with its byte code.
 */
package evnevex.com.nfc.nfc_plugin

enum class NFCStorageType(val value: Byte) {
    EEPROM(0x00.toByte())
}
