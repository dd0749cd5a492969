/*
 * Names the FTM message kinds, each carrying its own name as its string value.
 */
package evnevex.com.nfc.nfc_plugin

enum class FtmMessageType(val value: String) {
    ConnectionData("ConnectionData"),
    ProcessData("ProcessData"),
    PreProcessData("PreProcessData"),
    ReadParameterData("ReadParameterData")
}
