/*
 * Names command codes as bytes. Codes above 0x7F need toByte(), so value holds them as negative
 * Kotlin bytes.
 */
package evnevex.com.nfc.nfc_plugin

enum class NfcSTCommand(val value: Byte) {
    ReadConfig(0xA0.toByte()),
    WriteConfig(0xA1.toByte()),
    WriteMsg(0xAA.toByte()),
    ReadMsgLEN(0xAB.toByte()),
    ReadMsg(0xAC.toByte()),
    ReadDynRegister(0xAD.toByte()),
    WriteDynRegister(0xAE.toByte()),
    PresentPassword(0xB3.toByte()),
}
