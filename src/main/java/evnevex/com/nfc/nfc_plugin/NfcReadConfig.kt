/*
 * Names two configuration entries, each bound to a fixed byte value.
 */
package evnevex.com.nfc.nfc_plugin

enum class NfcReadConfig(val value: Byte) {
    MB_MODE(0x0D),
    MB_WDG(0x0E)
}
