/*
 * Enumerates eight command kinds as plain values, without attached data or behavior.
 */
package evnevex.com.nfc.nfc_plugin

public enum class AppCommand {
    System,
    Scan,
    Read,
    Write,
    Reset,
    MailboxCMD,
    ProcessDataFtm,
    EepromTeach,
    ;
}
