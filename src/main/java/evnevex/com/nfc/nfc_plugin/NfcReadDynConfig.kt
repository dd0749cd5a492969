/*
 * Names two dynamic configuration entries, each with a fixed byte.
 */
package evnevex.com.nfc.nfc_plugin

enum class NfcReadDynConfig(val value: Byte) {
    EH_CTRL_Dyn(0x02),
    MB_CTRL_Dyn(0x0D)
}
