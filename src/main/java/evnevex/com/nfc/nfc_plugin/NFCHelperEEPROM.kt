/*
 * Sends ISO 15693 read and write requests to an NfcV tag and runs a command/response exchange
 * through two 4-byte blocks of tag memory. Each transfer goes through the synchronized
 * doOperation, which returns a response or null. It throws only on a final access failure or an
 * interrupt. readCMD, readCmdRsp and writeCMD wrap single block transfers in retry loops capped by
 * NfcPlugin.maximumRetry and paced by nfcInfo.defines.cycTime. Subclasses supply the actual tag
 * object through getActualTag.
 */
package evnevex.com.nfc.nfc_plugin

import android.nfc.tech.NfcV

abstract class NFCHelperEEPROM(
    val helper: PluginHelper
) {
    /**
     * doOperation always calls this with connect = true before each transceive.
     */
    abstract fun getActualTag(tag: NfcV, task: EvnevexNFCTask, connect: Boolean): NfcV

    /**
     * Synchronized on this helper, so transfers from different threads through the same instance
     * never overlap.
     */
    @Synchronized
    private fun doOperation(
        tag: NfcV,
        array: ByteArray,
        write: Boolean,
        task: EvnevexNFCTask,
        lastAttempt: Boolean
    ): ByteArray? {
        try {
            helper.log(array.contentToString(), DebugLevel.HIGH, task, DataLogType.SendData)
            val response: ByteArray = getActualTag(tag, task, true).transceive(array)
            if (response.isEmpty()) {
                return null
            }
            helper.log(response.contentToString(), DebugLevel.HIGH, task, DataLogType.ReceiveData)
            // A first byte of 0 means the tag reported success, and the payload follows. A single
            // block read answers with 5 bytes (the flag plus 4 data bytes), so a read reply of 4
            // bytes or fewer is treated as no data. A write reply is accepted at any length.
            if (response.first() == 0.toByte()) {
                if (response.size <= 4 && !write) {
                    return null
                }
                return response
            } else {
                // An error reply carries its code in the second byte. A 1-byte error reply throws
                // IndexOutOfBounds here, which the catch below turns into null.
                val nextReason: Byte = response[1]

                // Error codes 0x11 and 0x14 are retried silently, any other code counts as access error
                if (nextReason != 17.toByte() && nextReason != 20.toByte()) {
                    // An access failure becomes fatal only when the caller marks this as its final
                    // attempt; earlier failures fall through to null so the caller retries.
                    if (lastAttempt) {
                        throw NfcEvnevexError(NfcEvnevexErrorType.AccessDenied)
                    } else {
                        helper.log(
                            "Failed attempt: AccessException",
                            DebugLevel.MEDIUM,
                            task,
                            DataLogType.WarningMessage
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Only these two exception types reach the caller. Any other failure, such as a lost
            // link, yields null and counts as a failed attempt.
            if (e is NfcEvnevexError || e is InterruptedException) {
                throw e
            }
        }
        return null
    }

    fun readBlock(
        tag: NfcV,
        blockIndex: Byte,
        task: EvnevexNFCTask,
        lastAttempt: Boolean
    ): ByteArray? {
        return doOperation(
            tag,
            byteArrayOf(NfcIso15693EvnevexRequestFlags.DefaultRequest.value, NFCCommand.SINGLEREAD.value, blockIndex),
            false,
            task,
            lastAttempt
        )
    }

    fun readMultipleBlock(
        tag: NfcV,
        blockIndex: Byte,
        blockCount: Byte,
        task: EvnevexNFCTask,
        lastAttempt: Boolean
    ): ByteArray? {
        // The request carries the block count minus one, so blockCount 4 is sent as 3.
        val numberOfBlocks = (blockCount - 1).toByte()
        return doOperation(
            tag,
            byteArrayOf(
                NfcIso15693EvnevexRequestFlags.DefaultRequest.value,
                NFCCommand.MULTIREAD.value,
                blockIndex,
                numberOfBlocks
            ),
            false,
            task,
            lastAttempt
        )
    }

    fun readCMD(tag: NfcV, nfcInfo: NFCMemoryInformation, task: EvnevexNFCTask): Int {
        var idx = 1
        val max = NfcPlugin.maximumRetry
        // Attempts run from 1 to max, with lastAttempt true only on the last one. If max is below
        // 1, no read is tried and the method goes straight to TagConnectionLost.
        if (idx <= max) {
            while (true) {
                val readBlock =
                    readBlock(tag, getBlockIndex(nfcInfo.cmd.byteOffset), task, idx == NfcPlugin.maximumRetry)
                if (readBlock != null) {
                    return getCMDValue(readBlock, nfcInfo)
                }
                // Waits one cycle before trying again. The wait also happens after the final
                // failed attempt, before the throw.
                Thread.sleep(nfcInfo.defines.cycTime.toLong())
                if (idx == max) {
                    break
                }
                idx++
            }
        }
        throw NfcEvnevexError(NfcEvnevexErrorType.TagConnectionLost)
    }

    fun readCmdRsp(
        tag: NfcV,
        nfcInfo: NFCMemoryInformation,
        logLevel: DebugLevel,
        task: EvnevexNFCTask
    ): Int {
        var idx = 1
        val max = NfcPlugin.maximumRetry
        if (idx <= max) {
            while (true) {
                val readBlock =
                    readBlock(tag, getBlockIndex(nfcInfo.rsp.byteOffset), task, idx == NfcPlugin.maximumRetry)
                if (readBlock != null) {
                    val cmdRspValue = getCmdRspValue(readBlock, nfcInfo)
                    logResponse(cmdRspValue, logLevel, task)
                    return cmdRspValue
                }
                Thread.sleep(nfcInfo.defines.cycTime.toLong())
                if (idx == max) {
                    break
                }
                idx++
            }
        }
        throw NfcEvnevexError(NfcEvnevexErrorType.TagConnectionLost)
    }

    fun writeBlock(
        tag: NfcV,
        blockIndex: Byte,
        data: ByteArray,
        task: EvnevexNFCTask,
        lastAttempt: Boolean
    ): ByteArray? {
        // data must hold at least 4 bytes, and only the first 4 are written as one block.
        return doOperation(
            tag,
            byteArrayOf(
                NfcIso15693EvnevexRequestFlags.DefaultRequest.value,
                NFCCommand.SINGLEWRITE.value,
                blockIndex,
                data[0],
                data[1],
                data[2],
                data[3]
            ),
            true,
            task,
            lastAttempt
        )
    }

    fun clearCMD(tag: NfcV, nfcInfo: NFCMemoryInformation, task: EvnevexNFCTask) {
        // Resets the command register to NOP
        try {
            // Writes NOP with deviceId 0. Every failure is swallowed, including TagConnectionLost,
            // access errors and interrupts.
            writeCMD(EvnevexNFCCommand.NOP, tag, nfcInfo, 0, task)
        } catch (_: Exception) {
            // Ignore any errors
        }
    }

    fun writeCMD(
        command: EvnevexNFCCommand,
        tag: NfcV,
        nfcInfo: NFCMemoryInformation,
        deviceId: Int,
        task: EvnevexNFCTask
    ) {
        val writeBytes: ByteArray = ByteArray(4)
        // The block layout depends on the communication type. Type 0 places the command in byte 2
        // and ignores deviceId. Any other type places the command in byte 0 and deviceId in bytes
        // 2 and 3, low byte first.
        if (nfcInfo.communicationType == 0) {
            writeBytes[0] = -3
            writeBytes[1] = 2
            writeBytes[2] = command.value
            writeBytes[3] = 0
        } else {
            writeBytes[0] = command.value
            writeBytes[1] = 0
            writeBytes[2] = (deviceId and 0xFF).toByte()
            // `and` and `shr` share precedence and evaluate left to right. For example, deviceId
            // 0x1234 gives byte 2 = 0x34 and byte 3 = 0x12.
            writeBytes[3] = (deviceId and 65280 shr 8).toByte()
        }

        var idx = 1
        val max = NfcPlugin.maximumRetry
        var result: ByteArray? = null
        if (idx <= max) {
            while (true) {
                result = writeBlock(
                    tag,
                    getBlockIndex(nfcInfo.cmd.byteOffset),
                    writeBytes,
                    task,
                    idx == NfcPlugin.maximumRetry
                )
                if (result != null) {
                    helper.log(
                        "Write CMD ${command.name} (${command.value})\nSensor Selection $deviceId",
                        DebugLevel.LOW,
                        task
                    )
                    break
                } else {
                    helper.log(
                        "Failed attempt $idx - ${command.name}",
                        DebugLevel.MEDIUM,
                        task,
                        DataLogType.WarningMessage
                    )
                    Thread.sleep(nfcInfo.defines.cycTime.toLong())
                    if (idx == max) {
                        break
                    }
                    idx++
                }
            }
        }
        // result stays null only if every attempt failed, or if the loop never ran.
        result ?: throw NfcEvnevexError(NfcEvnevexErrorType.TagConnectionLost)

        // After a successful write, the tag is given time to act on the command. UPDATE uses the
        // longer updateSleep, and every other command waits one cycle.
        if (command == EvnevexNFCCommand.UPDATE) {
            Thread.sleep(nfcInfo.defines.updateSleep.toLong())
        } else {
            Thread.sleep(nfcInfo.defines.cycTime.toLong())
        }
    }

    private fun getCMDValue(data: ByteArray, nfcInfo: NFCMemoryInformation): Int {
        // Passes if the flag byte is 0 or the reply is exactly 5 bytes. Since index 0 is the flag,
        // data[1] is the first byte of the block.
        if (!(data[0] == 0.toByte() || data.size == 5)) {
            throw IllegalArgumentException()
        }
        return if (nfcInfo.communicationType == 0) {
            // Byte.toInt sign-extends, so a stored 0xFF is returned as -1.
            data[3].toInt()
        } else {
            data[1].toInt()
        }
    }

    fun getCmdRspValue(data: ByteArray, nfcInfo: NFCMemoryInformation): Int {
        if (!(data[0] == 0.toByte() || data.size == 5)) {
            throw IllegalArgumentException()
        }
        return if (nfcInfo.communicationType == 0) {
            // For type 0, the response sits in the last block byte, one position after where
            // getCMDValue reads the command.
            data[4].toInt()
        } else {
            data[1].toInt()
        }
    }

    fun logCmd(value: Int, logLevel: DebugLevel, task: EvnevexNFCTask) {
        try {
            // Looks up the name by position in entries. Negative or out-of-range values throw, and
            // the log falls back to the raw number.
            val command = EvnevexNFCCommand.entries[value]
            helper.log("Read CMD ${command.name} (${command.value})", logLevel, task)
        } catch (_: Exception) {
            helper.log("Read CMD ($value)", logLevel, task)
        }
    }

    fun logResponse(value: Int, logLevel: DebugLevel, task: EvnevexNFCTask) {
        try {
            val response = EvnevexNFCResponse.entries[value]
            helper.log("CMD RSP ${response.name} (${response.value})", logLevel, task)
        } catch (_: Exception) {
            helper.log("CMD RSP ($value)", logLevel, task)
        }
    }

    val Int.blockIndex: Byte @JvmName("blockIndexOf") get() = getBlockIndex(this)

    /**
     * Offsets from 0 to 1023 map to indexes 0 to 255. Larger offsets wrap in toByte, so 1024
     * yields index 0.
     */
    fun getBlockIndex(byteOffset: Int): Byte {
        // e.g. 664, returns 166 or A6 in hexadecimal
        return (byteOffset / 4).toByte()
    }
}
