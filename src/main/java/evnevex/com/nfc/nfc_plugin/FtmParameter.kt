/*
 * Wraps one IO-Link index, read from the nested "iolIndex" map of a JSON-style map.
 */
package evnevex.com.nfc.nfc_plugin

data class FtmParameter (val index: IOLinkIndex) {
    companion object {
        fun fromJson(json: Map<*, *>) : FtmParameter {
            val index = IOLinkIndex.fromJson(json["iolIndex"] as Map<*, *>)
            return FtmParameter(
                index = index
            )
        }
    }
}
