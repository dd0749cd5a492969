/*
 * Holds four integer timing settings parsed from a map.
 */
package evnevex.com.nfc.nfc_plugin

data class NFCComTiming(
    val updateSleep: Int,
    val iOSUpdateSleep: Int,
    val cycTime: Int,
    val cdTime: Int
) {
    companion object {
        /**
         * A missing key or a non-Int value makes its cast throw.
         */
        fun fromJson(json: Map<String, Any>) = NFCComTiming(
            json["updateSleep"] as Int,
            json["iOSUpdateSleep"] as Int,
            json["cycTime"] as Int,
            json["cdTime"] as Int
        )
    }
}
