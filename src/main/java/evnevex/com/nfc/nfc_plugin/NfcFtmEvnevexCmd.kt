/*
 * Maps each command name to the single byte stored in value.
 */
package evnevex.com.nfc.nfc_plugin

enum class NfcFtmEvnevexCmd(val value: Byte) {
    NOP(0x00),
    ReadParameter(0x01),
    WriteParameter(0x02),
    ReadProcessData(0x03)
}
