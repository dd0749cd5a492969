/*
 * Maps each NFC response name to its integer code, 0x00 through 0x05.
 */
package evnevex.com.nfc.nfc_plugin

enum class EvnevexNFCResponse(val value: Int){
    NOP(0x00),
    ACK(0x01),
    NAK(0x02),
    BUSY(0x03),
    ERROR(0x04),
    DENY(0x05)
}
