/*
 * Lists the response states an NFC exchange can end in, without codes.
 */
package com.example.nfc_plugin

enum class NFCResponse {
    NOP,
    ACK,
    NAK,
    BUSY,
    DENY,
    ERROR
}
