/*
 * Bridges NFC work to a UI layer through two event streams and checks CRCs in tag memory dumps.
 * Each reporting method gets the current Activity from the supplied lambda and posts its events
 * with runOnUiThread, so the sinks are only touched on the main thread. The response stream gets
 * integer result codes. The logger stream gets maps with msg, level, id, context and logType keys.
 * checkCrc takes the byte range and CRC slot from the memory layout, computes the checksum with
 * one of three algorithms, logs the expected and stored bytes, and throws a CrcMismatch error when
 * they differ.
 */
package evnevex.com.nfc.nfc_plugin

import android.app.Activity
import java.util.Locale

/**
 * Holds no mutable state of its own. The two stream handlers and the Activity supplier are fixed
 * at construction, and every instance shares the CRC table through the companion object.
 */
class PluginHelper(
    private val responseStreamHandler: StreamHandler,
    private val nfcLoggerStreamHandler: StreamHandler,
    private val getActivity: () -> Activity?
) {
    // Cuts the string at the first NUL character, if there is one
    fun prettyString(s: String): String {
        val end = s.indexOf('\u0000')
        return s.substring(0, if (end == -1) s.length else end)
    }

    /**
     * Member calls to getActivity() resolve to this function, which delegates to the constructor
     * lambda. When it returns null, every reporting method below sends nothing.
     */
    fun getActivity(): Activity? {
        return getActivity.invoke()
    }

    /**
     * Posts three things in order on the UI thread: the error code to the response stream, the
     * developer message from e when present, and the code again as a LOW Message log entry. The
     * try covers only the Activity lookup and the posting; the lambda runs later on the UI thread,
     * outside it.
     */
    fun sendResultToUI(appErrorCode: Int, e: NfcEvnevexError, task: EvnevexNFCTask) {
        try {
            val activity = getActivity()
            if (activity != null) {
                activity.runOnUiThread {
                    // A missing sink skips only this event, and the log entries below are still
                    // attempted.
                    responseStreamHandler.eventSink?.success(appErrorCode)
                    if (e.devMsg != null) nfcLoggerStreamHandler.eventSink?.success(
                        mapOf(
                            "msg" to e.devMsg.msg,
                            "level" to e.devMsg.debugLevel.ordinal,
                            "id" to task.taskId,
                            "context" to task.context.name,
                            "logType" to e.devMsg.logType.name
                        )
                    )
                    // The code is logged as its decimal text, so 3 becomes "3" next to any
                    // developer message for the same task.
                    nfcLoggerStreamHandler.eventSink?.success(
                        mapOf(
                            "msg" to appErrorCode.toString(),
                            "level" to DebugLevel.LOW.ordinal,
                            "id" to task.taskId,
                            "context" to task.context.name,
                            "logType" to DataLogType.Message.name
                        )
                    )
                }
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Signals a detected tag by sending -1 on the response stream, then logs msg at LOW level as a
     * Message when one is given.
     */
    fun foundTag(msg: String?, task: EvnevexNFCTask) {
        try {
            val activity = getActivity()
            if (activity != null) {
                activity.runOnUiThread {
                    responseStreamHandler.eventSink?.success(-1)
                    if (msg != null) nfcLoggerStreamHandler.eventSink?.success(
                        mapOf(
                            "msg" to msg,
                            "level" to DebugLevel.LOW.ordinal,
                            "id" to task.taskId,
                            "context" to task.context.name,
                            "logType" to DataLogType.Message.name
                        )
                    )
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * msg defaults to null, in which case the posted task sends nothing. The level goes out as the
     * enum ordinal and logType as its name, so reordering DebugLevel changes the numbers the
     * receiver sees.
     */
    fun log(msg: String? = null, logLevel: DebugLevel, task: EvnevexNFCTask, logType: DataLogType = DataLogType.Message) {
        try {
            val activity = getActivity()
            if (activity != null) {
                activity.runOnUiThread {
                    if (msg != null) nfcLoggerStreamHandler.eventSink?.success(
                        mapOf(
                            "msg" to msg,
                            "level" to logLevel.ordinal,
                            "id" to task.taskId,
                            "context" to task.context.name,
                            "logType" to logType.name
                        )
                    )
                }
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Returns normally when the stored checksum matches and throws NfcEvnevexError(CrcMismatch)
     * otherwise. endOffset is exclusive, which is why the log prints byteOffsetTo - 1. crcPosition
     * + 1 (16-bit) or crcPosition + 3 (32-bit) must lie inside data, or the indexing throws.
     */
    fun checkCrc(data: ByteArray, nfcInfo: NFCMemoryInformation, task: EvnevexNFCTask) {

        var byteOffsetFrom = nfcInfo.userData.startOffset
        var byteOffsetTo = nfcInfo.userData.endOffset
        var crcPosition = nfcInfo.crcPosition

        // When the master unit is not selected, the range and CRC slot come from the sub-unit
        // layout. In that case features and masterInfo must be non-null, or the !! operators throw
        // NullPointerException.
        if (!nfcInfo.isMasterSelected) {
            byteOffsetFrom = nfcInfo.features!!.masterInfo!!.subUnitMemoryInfo.userData.startOffset
            byteOffsetTo = nfcInfo.features!!.masterInfo!!.subUnitMemoryInfo.userData.endOffset
            crcPosition = nfcInfo.features!!.masterInfo!!.subUnitMemoryInfo.crcPosition
        }

        log(
            "${nfcInfo.crc}: ByteOffset[$byteOffsetFrom .. ${byteOffsetTo - 1}], CRC Pos: $crcPosition",
            DebugLevel.HIGH,
            task,
            DataLogType.Message
        )

        when (nfcInfo.crc) {
            AlgCRC.CRC16OLD -> {
                val crc = crcOld16(data, byteOffsetFrom, byteOffsetTo)
                // Splits the 16-bit result into low and high bytes: 0x1234 gives llByte 0x34 and
                // lhByte 0x12.
                val llByte: Byte = (crc and 0xFF).toByte()
                val lhByte: Byte = (crc.and(0x0000FF00).shr(8)).toByte()
                log("${nfcInfo.crc} => Expected:\n[${toHex(llByte.toUByte())}, ${toHex(lhByte.toUByte())}]", DebugLevel.HIGH, task, DataLogType.Message)
                log(
                    "${nfcInfo.crc} => Actual:\n" + "[${toHex(data[crcPosition + 1].toUByte())}, ${toHex(data[crcPosition].toUByte())}]",
                    DebugLevel.HIGH,
                    task,
                    DataLogType.Message
                )
                // CRC16OLD expects the high byte first: for 0x1234, data[crcPosition] must be 0x12
                // and data[crcPosition + 1] must be 0x34. That is why the Actual log above prints
                // the two bytes in reverse, so they line up with Expected.
                if (llByte != data[crcPosition + 1] || lhByte != data[crcPosition]) {
                    throw NfcEvnevexError(NfcEvnevexErrorType.CrcMismatch)
                }
            }
            AlgCRC.CRC16 -> {
                val crc = crc16(data, byteOffsetFrom, byteOffsetTo)
                val llByte: Byte = (crc and 0xFF).toByte()
                val lhByte: Byte = (crc.and(0x0000FF00).shr(8)).toByte()
                log("${nfcInfo.crc} => Expected:\n[${toHex(llByte.toUByte())}, ${toHex(lhByte.toUByte())}]", DebugLevel.HIGH, task, DataLogType.Message)
                log(
                    "${nfcInfo.crc} => Actual:\n" + "[${toHex(data[crcPosition].toUByte())}, ${
                        toHex(
                            data[crcPosition + 1].toUByte()
                        )
                    }]", DebugLevel.HIGH, task, DataLogType.Message
                )
                // CRC16 stores the low byte first, so 0x1234 must appear as 0x34 followed by 0x12.
                if (llByte != data[crcPosition] || lhByte != data[crcPosition + 1]) {
                    throw NfcEvnevexError(NfcEvnevexErrorType.CrcMismatch)
                }
            }
            AlgCRC.CRC32_MPEG -> {
                val crc = crc32MPEG(data, byteOffsetFrom, byteOffsetTo)
                // Splits the 32-bit value into four bytes from least to most significant.
                // 0x11223344 gives 0x44, 0x33, 0x22, 0x11, the order in which they must sit in
                // data from crcPosition onward.
                val llByte: Byte = (crc and 0x000000FFu).toByte()
                val lhByte: Byte = (crc.and(0x0000FF00u).shr(8)).toByte()
                val hlByte: Byte = (crc.and(0x00FF0000u).shr(16)).toByte()
                val hhByte: Byte = (crc.and(0xFF000000u).shr(24)).toByte()
                log(
                    "${nfcInfo.crc} => Expected:\n[${toHex(llByte.toUByte())}, ${
                        toHex(
                            lhByte.toUByte()
                        )
                    }, ${toHex(hlByte.toUByte())}, ${toHex(hhByte.toUByte())}]", DebugLevel.HIGH, task, DataLogType.Message
                )
                log(
                    "${nfcInfo.crc} => Actual:\n" + "[${toHex(data[crcPosition].toUByte())}, ${
                        toHex(
                            data[crcPosition + 1].toUByte()
                        )
                    }, ${toHex(data[crcPosition + 2].toUByte())}, ${toHex(data[crcPosition + 3].toUByte())}]",
                    DebugLevel.HIGH,
                    task,
                    DataLogType.Message
                )
                // Both sides go through the same UByte conversion, so this gives the same outcome
                // as comparing the signed bytes.
                if (llByte.toUByte() != data[crcPosition].toUByte() || lhByte.toUByte() != data[crcPosition + 1].toUByte()
                    || hlByte.toUByte() != data[crcPosition + 2].toUByte() || hhByte.toUByte() != data[crcPosition + 3].toUByte()
                ) {
                    throw NfcEvnevexError(NfcEvnevexErrorType.CrcMismatch)
                }
            }
        }
    }

    /**
     * Formats a byte as two uppercase hex digits with a 0x prefix: 10 becomes "0x0A" and 255
     * becomes "0xFF". Locale.ROOT keeps the uppercase mapping independent of the device locale.
     */
    private fun toHex(b: UByte): String {
        var hex = "0x"
        var str = b.toString(16)
        if (str.length == 1) str = "0$str"
        hex += str.uppercase(Locale.ROOT)
        return hex
    }

    /**
     * Table-driven, most-significant-bit-first CRC over data[startIndex until crcIndex], starting
     * from 0xFFFFFFFF with no final XOR. Each byte is XORed with the register's top byte to pick a
     * table entry. The register is then shifted left by 8, with the high bits dropped in UInt, and
     * XORed with that entry. An empty range returns 0xFFFFFFFF.
     */
    @ExperimentalUnsignedTypes
    fun crc32MPEG(data: ByteArray, startIndex: Int, crcIndex: Int): UInt {
        var it = 0
        var crc = 0xFFFFFFFFu
        for (b in data) {
            // Computed for every byte but used only once the index reaches startIndex. The 0xFF
            // mask keeps the table index within 0..255.
            val currentByte = (b.toUInt() xor crc.shr(24)) and 0xFFu
            if (it >= startIndex) {
                if (it < crcIndex) {
                    crc = _table[currentByte.toInt()] xor crc.shl(8)
                } else {
                    // Stops at crcIndex, so the stored checksum and anything after it never enter
                    // the sum.
                    break
                }
            }
            it++
        }
        return crc
    }

    /**
     * Bit-wise 16-bit CRC over data[startIndex until crcIndex] with a register start value of
     * 0xA55A. Each data bit, most significant first, is shifted into bit 0, and 0xC599 is XORed in
     * whenever the bit shifted out of bit 15 was set. An empty range returns 0xA55A.
     */
    fun crc16(data: ByteArray, startIndex: Int, crcIndex: Int): Int {
        val bytes = data.size
        var crc = 0xA55A
        var it = 0
        for (b in 0 until bytes) {
            data[b].let { databyte ->
                var dataValue = databyte.toInt()
                if (it >= startIndex) {
                    if (it < crcIndex) {
                        for (i in 8 downTo 1) {
                            val bit = crc and 0x8000 != 0
                            crc = crc shl 1
                            crc = crc or (if (dataValue and 0x80 != 0) 1 else 0)
                            dataValue = dataValue shl 1
                            if (bit) {
                                crc = crc xor 0xC599
                            }
                        }
                    } else {
                        break
                    }
                }
            }
            it++
        }
        // The register may grow past 16 bits inside the loop. Bits above 15 never feed back into
        // the lower ones, so masking once here gives the 16-bit result.
        crc = crc and 0xFFFF
        return crc
    }

    /**
     * A second bit-wise 16-bit CRC, with start value 0 and the same 0xC599 value. Here the data
     * bit is compared with bit 15 instead of being shifted into the register. An empty range
     * returns 0.
     */
    fun crcOld16(data: ByteArray, startIndex: Int, crcIndex: Int): Int {
        var crc = 0
        var it = 0
        for (b in data) {
            if (it >= startIndex) {
                if (it < crcIndex) {
                    for (i in 0..7) {
                        // Reads data bits from most to least significant, so i = 0 selects bit 7.
                        val dataBit = (b.toInt() shr (7 - i)) and 0x01 == 1
                        val bit = crc shr 15 and 0x01 == 1
                        crc = crc shl 1
                        // The polynomial is applied when the data bit differs from the shifted-out bit
                        if (dataBit xor bit) {
                            crc = crc xor 0xC599
                        }
                    }
                } else {
                    break
                }
            }
            it++
        }
        // As in crc16, bits above 15 never affect the lower ones, so only the low 16 bits are
        // returned.
        return crc and 0xFFFF
    }

    /**
     * Every instance shares this table, and the shown code only reads it. crc32MPEG masks its
     * index to 0..255.
     */
    companion object {
        // Lookup table for CRC-32/MPEG (polynomial 0x04C11DB7)
        private var _table = arrayListOf(
            0x00000000u, 0x04C11DB7u, 0x09823B6Eu, 0x0D4326D9u, 0x130476DCu, 0x17C56B6Bu, 0x1A864DB2u, 0x1E475005u, 0x2608EDB8u, 0x22C9F00Fu, 0x2F8AD6D6u,
            0x2B4BCB61u, 0x350C9B64u, 0x31CD86D3u, 0x3C8EA00Au, 0x384FBDBDu, 0x4C11DB70u, 0x48D0C6C7u, 0x4593E01Eu, 0x4152FDA9u, 0x5F15ADACu, 0x5BD4B01Bu,
            0x569796C2u, 0x52568B75u, 0x6A1936C8u, 0x6ED82B7Fu, 0x639B0DA6u, 0x675A1011u, 0x791D4014u, 0x7DDC5DA3u, 0x709F7B7Au, 0x745E66CDu, 0x9823B6E0u,
            0x9CE2AB57u, 0x91A18D8Eu, 0x95609039u, 0x8B27C03Cu, 0x8FE6DD8Bu, 0x82A5FB52u, 0x8664E6E5u, 0xBE2B5B58u, 0xBAEA46EFu, 0xB7A96036u, 0xB3687D81u,
            0xAD2F2D84u, 0xA9EE3033u, 0xA4AD16EAu, 0xA06C0B5Du, 0xD4326D90u, 0xD0F37027u, 0xDDB056FEu, 0xD9714B49u, 0xC7361B4Cu, 0xC3F706FBu, 0xCEB42022u,
            0xCA753D95u, 0xF23A8028u, 0xF6FB9D9Fu, 0xFBB8BB46u, 0xFF79A6F1u, 0xE13EF6F4u, 0xE5FFEB43u, 0xE8BCCD9Au, 0xEC7DD02Du, 0x34867077u, 0x30476DC0u,
            0x3D044B19u, 0x39C556AEu, 0x278206ABu, 0x23431B1Cu, 0x2E003DC5u, 0x2AC12072u, 0x128E9DCFu, 0x164F8078u, 0x1B0CA6A1u, 0x1FCDBB16u, 0x018AEB13u,
            0x054BF6A4u, 0x0808D07Du, 0x0CC9CDCAu, 0x7897AB07u, 0x7C56B6B0u, 0x71159069u, 0x75D48DDEu, 0x6B93DDDBu, 0x6F52C06Cu, 0x6211E6B5u, 0x66D0FB02u,
            0x5E9F46BFu, 0x5A5E5B08u, 0x571D7DD1u, 0x53DC6066u, 0x4D9B3063u, 0x495A2DD4u, 0x44190B0Du, 0x40D816BAu, 0xACA5C697u, 0xA864DB20u, 0xA527FDF9u,
            0xA1E6E04Eu, 0xBFA1B04Bu, 0xBB60ADFCu, 0xB6238B25u, 0xB2E29692u, 0x8AAD2B2Fu, 0x8E6C3698u, 0x832F1041u, 0x87EE0DF6u, 0x99A95DF3u, 0x9D684044u,
            0x902B669Du, 0x94EA7B2Au, 0xE0B41DE7u, 0xE4750050u, 0xE9362689u, 0xEDF73B3Eu, 0xF3B06B3Bu, 0xF771768Cu, 0xFA325055u, 0xFEF34DE2u, 0xC6BCF05Fu,
            0xC27DEDE8u, 0xCF3ECB31u, 0xCBFFD686u, 0xD5B88683u, 0xD1799B34u, 0xDC3ABDEDu, 0xD8FBA05Au, 0x690CE0EEu, 0x6DCDFD59u, 0x608EDB80u, 0x644FC637u,
            0x7A089632u, 0x7EC98B85u, 0x738AAD5Cu, 0x774BB0EBu, 0x4F040D56u, 0x4BC510E1u, 0x46863638u, 0x42472B8Fu, 0x5C007B8Au, 0x58C1663Du, 0x558240E4u,
            0x51435D53u, 0x251D3B9Eu, 0x21DC2629u, 0x2C9F00F0u, 0x285E1D47u, 0x36194D42u, 0x32D850F5u, 0x3F9B762Cu, 0x3B5A6B9Bu, 0x0315D626u, 0x07D4CB91u,
            0x0A97ED48u, 0x0E56F0FFu, 0x1011A0FAu, 0x14D0BD4Du, 0x19939B94u, 0x1D528623u, 0xF12F560Eu, 0xF5EE4BB9u, 0xF8AD6D60u, 0xFC6C70D7u, 0xE22B20D2u,
            0xE6EA3D65u, 0xEBA91BBCu, 0xEF68060Bu, 0xD727BBB6u, 0xD3E6A601u, 0xDEA580D8u, 0xDA649D6Fu, 0xC423CD6Au, 0xC0E2D0DDu, 0xCDA1F604u, 0xC960EBB3u,
            0xBD3E8D7Eu, 0xB9FF90C9u, 0xB4BCB610u, 0xB07DABA7u, 0xAE3AFBA2u, 0xAAFBE615u, 0xA7B8C0CCu, 0xA379DD7Bu, 0x9B3660C6u, 0x9FF77D71u, 0x92B45BA8u,
            0x9675461Fu, 0x8832161Au, 0x8CF30BADu, 0x81B02D74u, 0x857130C3u, 0x5D8A9099u, 0x594B8D2Eu, 0x5408ABF7u, 0x50C9B640u, 0x4E8EE645u, 0x4A4FFBF2u,
            0x470CDD2Bu, 0x43CDC09Cu, 0x7B827D21u, 0x7F436096u, 0x7200464Fu, 0x76C15BF8u, 0x68860BFDu, 0x6C47164Au, 0x61043093u, 0x65C52D24u, 0x119B4BE9u,
            0x155A565Eu, 0x18197087u, 0x1CD86D30u, 0x029F3D35u, 0x065E2082u, 0x0B1D065Bu, 0x0FDC1BECu, 0x3793A651u, 0x3352BBE6u, 0x3E119D3Fu, 0x3AD08088u,
            0x2497D08Du, 0x2056CD3Au, 0x2D15EBE3u, 0x29D4F654u, 0xC5A92679u, 0xC1683BCEu, 0xCC2B1D17u, 0xC8EA00A0u, 0xD6AD50A5u, 0xD26C4D12u, 0xDF2F6BCBu,
            0xDBEE767Cu, 0xE3A1CBC1u, 0xE760D676u, 0xEA23F0AFu, 0xEEE2ED18u, 0xF0A5BD1Du, 0xF464A0AAu, 0xF9278673u, 0xFDE69BC4u, 0x89B8FD09u, 0x8D79E0BEu,
            0x803AC667u, 0x84FBDBD0u, 0x9ABC8BD5u, 0x9E7D9662u, 0x933EB0BBu, 0x97FFAD0Cu, 0xAFB010B1u, 0xAB710D06u, 0xA6322BDFu, 0xA2F33668u, 0xBCB4666Du,
            0xB8757BDAu, 0xB5365D03u, 0xB1F740B4u
        )
    }
}
