/*
 * Enumerates the NFC command kinds, each paired with its one-byte code in value.
 */
package com.example.nfc_plugin

enum class NFCCommand(val value: Byte) {
    SINGLEREAD(0x20),
    SINGLEWRITE(0x21),
    MULTIREAD(0x23),
    MULTIWRITE(0x24);
}
