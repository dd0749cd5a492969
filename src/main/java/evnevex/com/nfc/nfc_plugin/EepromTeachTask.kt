/*
 * Carries one EEPROM teach request decoded from a JSON-style map, with command bytes, an optional
 * payload, a memory layout and optional host firmware bounds. needHostFwCheck tells the caller
 * whether checkFwReq must run, and checkFwReq parses the bounds and the reported version and tests
 * them through compareVersion.
 */
package evnevex.com.nfc.nfc_plugin

data class EepromTeachTask(
    override val productName: String, 
    private val minReq: String?,
    private val maxReq: String?,
    val data: ArrayList<Byte>?,
    private val cmdValue: Int,
    private val specialCmdValue: Int,
    private val nfcInfo: NFCMemoryInformation,
    override val mainOperation: Int = 5,
    override val taskId: Int = EvnevexNFCTask.getTaskId(),
    override val context: AppCommand = AppCommand.EepromTeach):  
    EvnevexNFCTask, EvnevexNFCTaskProductInfo{

    /**
     * Keeps only the low 8 bits, so 0x1A5 gives 0xA5, which as a signed Byte is -91.
     */
    fun getCmdValue(): Byte {
        return (cmdValue and 0xFF).toByte()
    }

    fun getSpecialCmdValue(): Byte {
        return (specialCmdValue and 0xFF).toByte()
    }

    override val memoryInfo: NFCMemoryInformation
        get() = nfcInfo

    fun needHostFwCheck(): Boolean {
        // True when at least one bound is set; with both null, checkFwReq returns true for any
        // version that parses.
        return !(minReq == null && maxReq == null)
    }

    @Throws(NfcEvnevexError::class)
    fun checkFwReq(fwReq: String): Boolean {
        // fromString throws NfcEvnevexError if the reported version or either bound is not in the
        // nine-character format.
        val version = FwSwVersion.fromString(fwReq)
        
        var minReqB: Boolean? = null
        var maxReqB: Boolean? = null
        if (minReq != null) {
             minReqB =
                compareVersion(version, FwSwVersion.fromString(minReq));
        }
        // The version must be at least minReq and, below, at most maxReq; bounds 1.2.0 and 1.4.0
        // accept 1.3.5 and reject 1.5.0.
        if (minReqB == false) {
            return false
        }
        if (maxReq != null) {
                maxReqB = 
                compareVersion(FwSwVersion.fromString(maxReq),version)
        }

        if (maxReqB == false) {
            return false
        }
        return true
    }

    /**
     * Returns true when afw is at least mFw, comparing major, then minor, then patch, so equal
     * versions give true.
     */
    fun compareVersion(afw: FwSwVersion, mFw: FwSwVersion): Boolean {
        if (afw.major > mFw.major) {
            return true
        }
        if (afw.major < mFw.major) {
            return false
        }
        if (afw.minor > mFw.minor) {
            return true
        }
        if (afw.minor < mFw.minor) {
            return false
        }
        if (afw.patch > mFw.patch) {
            return true
        }
        if (afw.patch >= mFw.patch) {
            return true
        }
        return false
    }

    companion object {
        fun fromJson(json: Map<String, Any?>): EepromTeachTask {
            // A missing or mistyped required key makes its cast throw, while the optional keys may
            // be absent.
            val productName = json["productName"] as String
            val minReq = json["minReq"] as String?
            val maxReq = json["maxReq"] as String?

            val data = json["data"] as ArrayList<Byte>?
            val cmdValue = json["cmdValue"] as Int
            val specialCmdValue = json["specialCmdValue"] as Int
            val nfcInfo =
                NFCMemoryInformation.fromJson(json["nfcInfo"] as Map<String, Any>)
           
            return EepromTeachTask(
                productName, 
                minReq, 
                maxReq, 
                data, 
                cmdValue,
                specialCmdValue,
                nfcInfo)
        }
    }
}
