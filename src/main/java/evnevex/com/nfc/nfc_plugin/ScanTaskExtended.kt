/*
 * Holds a product name and its NFC memory information, exposing the private field only through
 * memoryInfo.
 */
package evnevex.com.nfc.nfc_plugin

data class ScanTaskExtended(
    override val productName : String,
    private val nfcInfo: NFCMemoryInformation
) : EvnevexNFCTaskProductInfo {

    override val memoryInfo: NFCMemoryInformation
        get() = nfcInfo
}
