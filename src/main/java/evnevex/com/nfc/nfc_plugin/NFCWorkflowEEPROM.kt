/*
 * Runs one NFC task (scan or read, write, reset) against the EEPROM of an NfcV tag and reports the
 * outcome to the UI. runNFCTask picks a branch by task type, and each branch picks the newer or
 * older handshake from the memory info's communicationType. The handshake first probes whether the
 * device behind the tag answers, then does block reads or writes, each retried up to
 * NfcPlugin.maximumRetry times. Completion is signalled by throwing NfcEvnevexError with OpDone or
 * OpDoneAck instead of returning. handleException turns any exception into a numeric result code
 * for the UI, after dropping the connection.
 */
package evnevex.com.nfc.nfc_plugin

import android.nfc.TagLostException
import android.nfc.tech.NfcV

/**
 * updateTag backs getActualTag, and deviceStreamHandler's event sink receives the EEPROM contents
 * produced by a read.
 */
class NFCWorkflowEEPROM(
    private val updateTag: (NfcV, EvnevexNFCTask, Boolean) -> NfcV,
    private val deviceStreamHandler: StreamHandler, helper: PluginHelper
) : NFCHelperEEPROM(helper) {

    /**
     * ScanTask and ReadTask both do the same full EEPROM read. Every branch ends by throwing,
     * normally an OpDone or OpDoneAck error, so nothing after this call runs. Any other task type
     * throws OpUkn with the task's text attached.
     */
    fun runNFCTask(tag: NfcV, task: EvnevexNFCTask, taskInfo: EvnevexNFCTaskProductInfo) {
        when (task) {
            is ScanTask, is ReadTask -> {
                read(tag, task, taskInfo)
            }
            is WriteTask -> {
                write(tag, task, task.data, taskInfo)
            }
            is ResetTask -> {
                reset(tag, task, taskInfo)
            }
            else -> throw NfcEvnevexError(NfcEvnevexErrorType.OpUkn,
                devMsg = LogDevMessages("$task", DebugLevel.LOW, DataLogType.ErrorMessage))
        }
    }

    /**
     * Returns the raw answer of a multi-block read with arguments 4 and 5. It throws
     * TagConnectionLost once every attempt has returned null.
     */
    fun readProductName(nfcV: NfcV, task: EvnevexNFCTask): ByteArray {
        helper.log("Read product name", DebugLevel.LOW, task)
        var out: ByteArray? = null
        // Retries only while readMultipleBlock returns null. True is passed as its last argument
        // only on the final attempt, e.g. on cycle 3 of 3.
        for (cycle in 1..NfcPlugin.maximumRetry) {
            // product info: blocks 4 to 5
            out = readMultipleBlock(nfcV, 4.toByte(),
                5.toByte(),
                task, cycle == NfcPlugin.maximumRetry)
            if (out != null) {
                break
            }
        }
        if (out == null) {
            throw NfcEvnevexError(NfcEvnevexErrorType.TagConnectionLost)
        }
        return out
    }

    /**
     * Uses the same retry pattern as readProductName, but reads the single block 23 and returns
     * its raw answer.
     */
    fun readNFCVersion(nfcV: NfcV, task: EvnevexNFCTask): ByteArray {
        helper.log("Read NFC Memory Version", DebugLevel.LOW, task)
        var out: ByteArray? = null
        for (cycle in 1..NfcPlugin.maximumRetry) {
            // NFC memory version is stored in block 23
            out = readBlock(nfcV, 23.toByte(), task, cycle == NfcPlugin.maximumRetry)
            if (out != null) {
                break
            }
        }
        if (out == null) {
            throw NfcEvnevexError(NfcEvnevexErrorType.TagConnectionLost)
        }
        return out
    }

    /**
     * communicationType 2 selects the handshake based on checkAlive, and any other value selects
     * the older one. The same split appears in write and reset.
     */
    private fun read(tag: NfcV, task: EvnevexNFCTask, taskInfo: EvnevexNFCTaskProductInfo) {
        if (taskInfo.memoryInfo.communicationType == 2) {
            readDevice(tag, taskInfo.memoryInfo, task)
        } else {
            readDeviceOld(tag, taskInfo.memoryInfo, task)
        }
    }

    private fun write(tag: NfcV, task: EvnevexNFCTask, data: ArrayList<Byte>, taskInfo: EvnevexNFCTaskProductInfo) {
        if (taskInfo.memoryInfo.communicationType == 2) {
            writeDevice(tag, taskInfo.memoryInfo, task, data)
        } else {
            writeDeviceOld(tag, taskInfo.memoryInfo, task, data)
        }
    }

    private fun reset(tag: NfcV, task: EvnevexNFCTask, taskInfo: EvnevexNFCTaskProductInfo) {
        if (taskInfo.memoryInfo.communicationType == 2) {
            resetDevice(tag, taskInfo.memoryInfo, task)
        } else {
            resetDeviceOld(tag, taskInfo.memoryInfo, task)
        }
    }

    /**
     * The older read path never probes with ALIVE. It only looks at the command word already on
     * the tag.
     */
    private fun readDeviceOld(
        tag: NfcV, nfcInfo: NFCMemoryInformation, task: EvnevexNFCTask
    ) {
        var setupUpdateDeviceCmd = true
        val cmdWord = readCMD(tag, nfcInfo, task)

        // A pending SETCONFIG, INITDEFAULT or UPDATE is left in place rather than overwritten. The
        // read then runs with deviceOnline false, so readFullEEPROM will not clear that command
        // afterwards.
        if (cmdWord == EvnevexNFCCommand.SETCONFIG.value.toInt() || cmdWord == EvnevexNFCCommand.INITDEFAULT.value.toInt() || cmdWord == EvnevexNFCCommand.UPDATE.value.toInt()) {
            setupUpdateDeviceCmd = false
            helper.log("higher priority command detected -> no nfc update command", DebugLevel.LOW, task, DataLogType.WarningMessage)
            nfcInfo.checkOnlineCondition()
        }

        if (setupUpdateDeviceCmd) {
            writeCMD(EvnevexNFCCommand.UPDATE, tag, nfcInfo, nfcInfo.deviceId, task)
        }

        readFullEEPROM(tag, nfcInfo, task, setupUpdateDeviceCmd)
    }

    /**
     * UPDATE is written only when checkAlive passes, and the same flag later decides whether
     * readFullEEPROM clears the command word.
     */
    private fun readDevice(
        tag: NfcV, nfcInfo: NFCMemoryInformation, task: EvnevexNFCTask
    ) {
        val deviceOnline = checkAlive(tag, nfcInfo, task)

        if (deviceOnline) {
            writeCMD(EvnevexNFCCommand.UPDATE, tag, nfcInfo, nfcInfo.deviceId, task)
        }

        readFullEEPROM(tag, nfcInfo, task, deviceOnline)
    }

    /**
     * Reads the whole EEPROM in batches and joins the answers, dropping the first byte of each. It
     * sends the data with the master flag to the event sink and then throws OpDone. It never
     * returns normally.
     */
    private fun readFullEEPROM(
        tag: NfcV, nfcInfo: NFCMemoryInformation, task: EvnevexNFCTask, deviceOnline: Boolean
    ) {
        val result = HashMap<String, Any>()
        // Both sizes are counted in blocks. The loop below needs batchRead above zero, because a
        // step of zero or less makes step throw IllegalArgumentException.
        val batchRead: Byte = nfcInfo.mtu.blockIndex
        val maxEEPROMEnd: Byte = nfcInfo.memorySize.blockIndex

        var answer: ByteArray? = null
        // Example: with batchRead 8 and maxEEPROMEnd 30, reads start at blocks 0, 8, 16 and 24,
        // and the last read covers only 30 - 24 = 6 blocks.
        for (i in 0 until maxEEPROMEnd step batchRead.toInt()) {
            val readMaxValue =
                if (i + batchRead > maxEEPROMEnd) (maxEEPROMEnd - i).toByte() else batchRead

            helper.log("READ FROM ${i.toByte()}, Length: $readMaxValue", DebugLevel.MEDIUM, task)
            var out: ByteArray? = null
            for (cycle in 1..NfcPlugin.maximumRetry) {
                out = readMultipleBlock(tag, i.toByte(), readMaxValue, task, cycle == NfcPlugin.maximumRetry)
                if (out != null) {
                    break
                }
            }
            // A batch that fails on every retry aborts the whole read, and no partial data is
            // sent.
            if (out == null) {
                throw NfcEvnevexError(NfcEvnevexErrorType.TagConnectionLost)
            }

            // skip the leading response byte of each answer
            answer = answer?.plus(out.copyOfRange(
                1,
                out.size
            )) ?: out.copyOfRange(1, out.size)
        }

        // answer stays null only when the loop never ran, i.e. when maxEEPROMEnd is zero or below.
        if (answer == null) {
            throw NfcEvnevexError(NfcEvnevexErrorType.TagConnectionLost)
        }

        helper.log("${answer.contentToString()}", DebugLevel.LOW, task, DataLogType.ReadEEPROM)
        result["data"] = answer
        result["master"] = nfcInfo.isMasterSelected

        // The CRC is checked after logging but before sending, so an exception from checkCrc stops
        // the result from reaching the event sink and skips clearCMD.
        helper.checkCrc(answer, nfcInfo, task)

        // The result is posted on the UI thread. If getActivity returns null or the sink is null,
        // the data is silently not delivered, but the flow still continues.
        helper.getActivity()?.runOnUiThread {
            deviceStreamHandler.eventSink?.success(result)
        }

        // The command word is cleared only when this run wrote UPDATE, so a command found on the
        // tag by readDeviceOld stays untouched.
        if (deviceOnline) {
            clearCMD(tag, nfcInfo, task)
        }

        // Reaching this point means success. The throw hands OpDone to handleException, which maps
        // it to result code 0.
        throw NfcEvnevexError(NfcEvnevexErrorType.OpDone)
    }

    private fun writeDevice(
        tag: NfcV, nfcInfo: NFCMemoryInformation, task: EvnevexNFCTask, data: ArrayList<Byte>
    ) {
        val deviceOnline = checkAlive(tag, nfcInfo, task)

        writeUserDataEEPROM(tag, nfcInfo, task, data, deviceOnline)
    }

    /**
     * Writes data in 4-byte chunks to consecutive blocks from the user-data start offset, then
     * writes SETCONFIG. Example: 12 bytes starting at block 10 go to blocks 10, 11 and 12.
     */
    private fun writeUserDataEEPROM(
        tag: NfcV,
        nfcInfo: NFCMemoryInformation,
        task: EvnevexNFCTask,
        data: ArrayList<Byte>,
        deviceOnline: Boolean
    ) {
        val dataSize = data.size

        // A size that is not a multiple of 4 is rejected before anything is written. Empty data
        // passes, writes no blocks and still sends SETCONFIG.
        if (dataSize % 4 != 0) {
            throw IllegalArgumentException()
        }

        // When the master is not selected, the start offset comes from the sub-unit memory info,
        // and features and masterInfo must then be non-null or !! throws.
        val startIndex = if (!nfcInfo.isMasterSelected) {
            nfcInfo.features!!.masterInfo!!.subUnitMemoryInfo.userData.startOffset.blockIndex
        } else {
            nfcInfo.userData.startOffset.blockIndex
        }

        val dataBlock = ByteArray(4)

        var out: ByteArray? = null
        var indexData: Byte = startIndex
        var i = 0
        // dataBlock is reused for every chunk and filled with the next four bytes before each
        // writeBlock call.
        while (i != dataSize) {
            dataBlock[0] = data[i]
            dataBlock[1] = data[i + 1]
            dataBlock[2] = data[i + 2]
            dataBlock[3] = data[i + 3]

            for (cycle in 1..NfcPlugin.maximumRetry) {
                out = writeBlock(tag, indexData, dataBlock, task, cycle == NfcPlugin.maximumRetry)
                if (out != null) {
                    break
                }
            }

            // A block that fails all retries throws before SETCONFIG is written, so the command is
            // sent only after every block was written.
            if (out == null) {
                throw NfcEvnevexError(NfcEvnevexErrorType.TagConnectionLost)
            }

            i += 4
            indexData++
        }

        helper.log(
            "$startIndex,${data.toByteArray().contentToString()}",
            DebugLevel.LOW,
            task,
            DataLogType.WriteEEPROM
        )
        writeCMD(EvnevexNFCCommand.SETCONFIG, tag, nfcInfo, nfcInfo.deviceId, task)

        // Only an online device is polled for ACK, with NACK errors enabled. ACK clears the
        // command and ends with OpDoneAck. Otherwise a warning is logged and the write ends with
        // OpDone.
        if (deviceOnline) {
            if (checkACK(tag, nfcInfo, task, true)) {
                clearCMD(tag, nfcInfo, task)
                throw NfcEvnevexError(NfcEvnevexErrorType.OpDoneAck)
            }

            helper.log("Device is offline", DebugLevel.LOW, task, DataLogType.WarningMessage)
        }

        throw NfcEvnevexError(NfcEvnevexErrorType.OpDone)
    }

    private fun writeDeviceOld(
        tag: NfcV, nfcInfo: NFCMemoryInformation, task: EvnevexNFCTask, data: ArrayList<Byte>
    ) {
        val deviceOnline = checkAliveOld(tag, nfcInfo, task)

        writeUserDataEEPROM(tag, nfcInfo, task, data, deviceOnline)
    }

    private fun resetDeviceOld(
        tag: NfcV, nfcInfo: NFCMemoryInformation, task: EvnevexNFCTask
    ) {
        val deviceOnline = checkAliveOld(tag, nfcInfo, task)
        setFactoryReset(tag, nfcInfo, task, deviceOnline)
    }

    private fun resetDevice(
        tag: NfcV, nfcInfo: NFCMemoryInformation, task: EvnevexNFCTask
    ) {
        val deviceOnline = checkAlive(tag, nfcInfo, task)
        setFactoryReset(tag, nfcInfo, task, deviceOnline)
    }

    /**
     * Writes INITDEFAULT and ends the same way as writeUserDataEEPROM: OpDoneAck after an ACK from
     * an online device, OpDone in every other non-throwing case.
     */
    private fun setFactoryReset(
        tag: NfcV, nfcInfo: NFCMemoryInformation, task: EvnevexNFCTask, deviceOnline: Boolean
    ) {
        writeCMD(EvnevexNFCCommand.INITDEFAULT, tag, nfcInfo, nfcInfo.deviceId, task)

        if (deviceOnline) {
            if (checkACK(tag, nfcInfo, task, true)) {
                clearCMD(tag, nfcInfo, task)
                throw NfcEvnevexError(NfcEvnevexErrorType.OpDoneAck)
            }

            helper.log(
                "Device is offline, because no ACK Response was detected",
                DebugLevel.LOW,
                task,
                DataLogType.WarningMessage
            )
        }

        throw NfcEvnevexError(NfcEvnevexErrorType.OpDone)
    }

    /**
     * Writes NOP and reads the response once, without retry. Any value other than the NOP response
     * counts as offline and triggers checkOnlineCondition.
     */
    private fun checkAliveOld(
        tag: NfcV, nfcInfo: NFCMemoryInformation, task: EvnevexNFCTask
    ): Boolean {
        writeCMD(EvnevexNFCCommand.NOP, tag, nfcInfo, nfcInfo.deviceId, task)
        val cmdResult = readCmdRsp(tag, nfcInfo, DebugLevel.LOW, task)

        if (cmdResult != EvnevexNFCResponse.NOP.value) {
            helper.log(
                "Device is offline, NOP Cmd does not respond with NOP",
                DebugLevel.LOW,
                task,
                DataLogType.WarningMessage
            )
            nfcInfo.checkOnlineCondition()
            return false
        }

        return true
    }

    /**
     * Has three stages, and any failing stage calls checkOnlineCondition and returns false. First
     * the command word must already be NOP. Then ALIVE must be answered by ACK. Then NOP must be
     * answered by the NOP response.
     */
    private fun checkAlive(tag: NfcV, nfcInfo: NFCMemoryInformation, task: EvnevexNFCTask): Boolean {
        val cmdWord = readCMD(tag, nfcInfo, task)
        logCmd(cmdWord, DebugLevel.LOW, task)
        if (cmdWord != EvnevexNFCCommand.NOP.value.toInt()) {
            helper.log(
                "Device is offline, another command word detected",
                DebugLevel.LOW,
                task,
                DataLogType.WarningMessage
            )
            nfcInfo.checkOnlineCondition()
            return false
        }

        writeCMD(EvnevexNFCCommand.ALIVE, tag, nfcInfo, nfcInfo.deviceId, task)

        // False is passed here, so only a DENY response throws (DeviceIsNotAvailable). Other
        // non-ACK responses keep polling until the retries run out.
        if (!checkACK(tag, nfcInfo, task, false)) {
            helper.log("Device is offline, ALIVE command failed", DebugLevel.LOW, task, DataLogType.WarningMessage)
            nfcInfo.checkOnlineCondition()
            return false
        }

        writeCMD(EvnevexNFCCommand.NOP, tag, nfcInfo, nfcInfo.deviceId, task)
        if (!checkNOP(tag, nfcInfo, task)) {
            helper.log("Device is offline, NOP command failed", DebugLevel.LOW, task, DataLogType.WarningMessage)
            nfcInfo.checkOnlineCondition()
            return false
        }

        return true
    }

    /**
     * Polls the response block up to maximumRetry times, returning true on the first NOP response.
     * It sleeps cycTime milliseconds after each failed attempt, including the last one.
     */
    private fun checkNOP(tag: NfcV, nfcInfo: NFCMemoryInformation, task: EvnevexNFCTask): Boolean {
        for (i in 1..NfcPlugin.maximumRetry) {
            val rsp = readBlock(tag, nfcInfo.rsp.byteOffset.blockIndex,
                task, i == NfcPlugin.maximumRetry)
            if (rsp != null) {
                val result = getCmdRspValue(rsp, nfcInfo)

                if (result == EvnevexNFCResponse.NOP.value) {
                    return true
                } else {
                    logResponse(result, DebugLevel.MEDIUM, task)
                }
            } else {
                helper.log("Failed attempt $i : no valid NFC response", DebugLevel.MEDIUM, task,
                    DataLogType.WarningMessage)
            }

            Thread.sleep(nfcInfo.defines.cycTime.toLong())
        }

        return false
    }

    /**
     * Polls the response block up to NfcPlugin.ackRetry times, sleeping cycTime between attempts.
     * NOP and BUSY keep polling, and ACK returns true. Any other value throws ReponseError when
     * throwNACKError is set; otherwise only DENY throws and the rest keep polling.
     */
    private fun checkACK(
        tag: NfcV, nfcInfo: NFCMemoryInformation, task: EvnevexNFCTask, throwNACKError: Boolean
    ): Boolean {
        for (i in 1..NfcPlugin.ackRetry) {
            val rsp = readBlock(tag, nfcInfo.rsp.byteOffset.blockIndex,
                task, i == NfcPlugin.ackRetry)

            if (rsp != null) {
                val result = getCmdRspValue(rsp, nfcInfo)

                if (result == EvnevexNFCResponse.NOP.value) {
                    helper.log("Failed attempt $i : Nop, expect ACK", DebugLevel.MEDIUM, task, DataLogType.WarningMessage)
                } else if (result == EvnevexNFCResponse.ACK.value) {
                    logResponse(result, DebugLevel.LOW, task)
                    return true
                } else if (result == EvnevexNFCResponse.BUSY.value) {
                    helper.log(
                        "Failed attempt $i : Busy, expect ACK", DebugLevel.MEDIUM, task,
                        DataLogType.WarningMessage
                    )
                } else {
                    logResponse(result, DebugLevel.MEDIUM, task)
                    if (throwNACKError) {
                        throw NfcEvnevexError(NfcEvnevexErrorType.ReponseError)
                    } else if (result == EvnevexNFCResponse.DENY.value) {
                        throw NfcEvnevexError(NfcEvnevexErrorType.DeviceIsNotAvailable)
                    }
                }
            } else {
                helper.log("Failed attempt $i : no valid NFC response", DebugLevel.MEDIUM, task, DataLogType.WarningMessage)
            }

            Thread.sleep(nfcInfo.defines.cycTime.toLong())
        }

        // When the retries run out in the throwing mode, checkIfResponseIsRequired runs before
        // false is returned.
        if (throwNACKError) {
            nfcInfo.checkIfResponseIsRequired()
        }

        return false
    }

    /**
     * The connection is dropped first for every exception type. TagLostException becomes
     * TagConnectionLost, and any other exception becomes UknSoftware, with its text kept for
     * logging.
     */
    fun handleException(
        exception: Exception, task: EvnevexNFCTask, dropConnection: (EvnevexNFCTask) -> Unit
    ) {
        dropConnection.invoke(task)

        when (exception) {
            is NfcEvnevexError -> {
                finalResult(exception, task)
            }
            is TagLostException -> {
                finalResult(NfcEvnevexError(NfcEvnevexErrorType.TagConnectionLost), task)
            }
            else -> {
                finalResult(
                    NfcEvnevexError(NfcEvnevexErrorType.UknSoftware, devMsg = LogDevMessages(
                        "$exception: ${exception.message}", DebugLevel.LOW, DataLogType.ErrorMessage
                    )), task
                )
            }
        }
    }

    /**
     * The when has no else branch, so each error type needs its own code here. Example: OpDone
     * reports 0, while TagConnectionLost and StopAppOperation both report 4.
     */
    private fun finalResult(e: NfcEvnevexError, task: EvnevexNFCTask) {
        // result code reported to the UI
        val returnValue = when (e.errorType) {
            NfcEvnevexErrorType.OpDone -> 0
            NfcEvnevexErrorType.OpDoneAck -> 1
            NfcEvnevexErrorType.ComOpFailed, NfcEvnevexErrorType.NACK,
            NfcEvnevexErrorType.ReponseError -> 2
            NfcEvnevexErrorType.TaskUnknown, NfcEvnevexErrorType.OpUkn,
            NfcEvnevexErrorType.UknSoftware -> 3
            NfcEvnevexErrorType.TagConnectionLost,
            NfcEvnevexErrorType.StopAppOperation -> 4
            NfcEvnevexErrorType.AccessDenied -> 5
            NfcEvnevexErrorType.ProductNotSimilar -> 6
            NfcEvnevexErrorType.DeviceUnknown -> 7
            NfcEvnevexErrorType.CrcMismatch -> 8
            NfcEvnevexErrorType.VersionMismatch -> 9
            NfcEvnevexErrorType.DeviceOffline -> 10
            NfcEvnevexErrorType.DeviceNoMasterMode -> 11
            NfcEvnevexErrorType.DeviceIsNotAvailable -> 12
            NfcEvnevexErrorType.ResultUnclear -> 13
            NfcEvnevexErrorType.MultipleTagDetected -> 14
            NfcEvnevexErrorType.HostFwReqMismatch -> 15
        }

        helper.sendResultToUI(returnValue, e, task)
    }

    /**
     * Delegates to the constructor's updateTag callback, passing tag, task and connect through
     * unchanged.
     */
    override fun getActualTag(tag: NfcV, task: EvnevexNFCTask, connect: Boolean): NfcV {
        return updateTag.invoke(tag, task, connect)
    }
}
