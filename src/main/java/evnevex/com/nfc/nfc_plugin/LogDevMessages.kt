/*
 * Holds one log message with its debug level and log type, all read-only.
 */
package evnevex.com.nfc.nfc_plugin

class LogDevMessages(val msg: String, val debugLevel: DebugLevel, val logType: DataLogType) {

}
