/*
 * Maps each NFC command name to the byte code that stands for it.
 */
package evnevex.com.nfc.nfc_plugin

enum class EvnevexNFCCommand(val value: Byte){
    NOP(0),
    SETCONFIG(1),
    SETDIST(2),
    NOTIFY(3),
    INITDEFAULT(4),
    UPDATE(5),
    UPDATEMIN(6),
    UPDATEMAX(7),
    UPDATEDFLT(8),
    ALIVE(9)
}
