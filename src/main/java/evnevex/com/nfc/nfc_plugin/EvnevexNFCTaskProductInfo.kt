/*
 * Pairs a product name with the NFC memory information that belongs to it.
 */
package evnevex.com.nfc.nfc_plugin

interface EvnevexNFCTaskProductInfo {
    val productName : String
    val memoryInfo: NFCMemoryInformation
}
