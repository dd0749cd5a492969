/*
 * Maps four read and write command names to single command bytes.
 */
package evnevex.com.nfc.nfc_plugin

public enum class NFCCommand(val value: Byte) {
    SINGLEREAD(0x20.toByte()),
    SINGLEWRITE(0x21.toByte()),
    MULTIREAD(0x23.toByte()),
    MULTIWRITE(0x24.toByte()),
    ;
}
