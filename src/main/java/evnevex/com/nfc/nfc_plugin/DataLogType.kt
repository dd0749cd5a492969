/*
 * Classifies log entries into eight kinds, from messages to EEPROM and data transfers.
 */
package evnevex.com.nfc.nfc_plugin

public enum class DataLogType {
    Message,
    WarningMessage,
    ErrorMessage,
    ReadEEPROM,
    WriteEEPROM,
    SendData,
    ReceiveData,
    OperationResult,
    ;
}
