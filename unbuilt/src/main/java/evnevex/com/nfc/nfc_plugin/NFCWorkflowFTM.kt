/*
 * Runs mailbox (FTM) exchanges with an NFC-V tag. It turns the mailbox on through a configuration
 * register and a dynamic register, then writes command messages built from the product's device
 * id, a command byte, an optional parameter index and a CRC. It then polls the dynamic mailbox
 * control register until the device's reply can be read. Replies and connection state go to the UI
 * thread through the stream handler's event sink, as maps with "type" and "data" keys. The polling
 * loops share hostMissedMsg as their cycle limit and waitingCyc as their pause. They call openFtm
 * themselves whenever the register reports the mailbox as inactive. InterruptedException always
 * propagates so the calling thread can stop a loop; other failures are logged and the cycle is
 * retried.
 */
package evnevex.com.nfc.nfc_plugin

import android.nfc.TagLostException
import android.nfc.tech.NfcV
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

/**
 * Every raw command goes through doFtmOperation, and all log and UI output goes through the
 * helper. updateTag is kept only to answer getActualTag.
 */
class NFCWorkflowFTM (
    private val updateTag: (nfc: NfcV, task: EvnevexNFCTask, connect: Boolean) -> NfcV,
    private val ftmHandler: StreamHandler,
    helper: PluginHelper
): NFCHelperEEPROM(helper) {

    /**
     * Pause in milliseconds that every polling loop sleeps at the end of each cycle, so a loop of
     * 21 cycles waits at least 21 * 25 = 525 ms in sleeps alone.
     */
    val waitingCyc : Long = 25
    /**
     * Used in two ways. Loops over 0..hostMissedMsg run 21 cycles, and readProcessData resends its
     * request once its counter exceeds this value.
     */
    private val hostMissedMsg = 20

    /**
     * Only ProcessDataFtmTask is accepted; any other task throws OpUkn with the task text as the
     * developer message. readProcessData loops with while(true), so this call ends only by a
     * thrown error such as the InterruptedException raised by an interrupted sleep.
     */
    @Throws(NfcEvnevexError::class)
    fun runNFCTask(tag: NfcV, task: EvnevexNFCTask, taskInfo: EvnevexNFCTaskProductInfo) {
        when (task) {
            is ProcessDataFtmTask -> readProcessData(tag, task, taskInfo)
            else -> throw NfcEvnevexError(NfcEvnevexErrorType.OpUkn, devMsg = LogDevMessages(task.toString(), DebugLevel.LOW, DataLogType.ErrorMessage))
        }
    }

    /**
     * Reads each parameter the task lists, in order, and tags each reply as PreProcessData. The
     * first parameter that fails throws out of the loop, so the ones after it are not read.
     */
    @Throws(InterruptedException::class, NfcEvnevexError::class)
    fun readParameterForPd(tag: NfcV, task: ProcessDataFtmTask, taskInfo: EvnevexNFCTaskProductInfo) {
        val params = task.getReadParameters()
        if (params.isNotEmpty()){
            for (i in params){
                readParameter(i, tag, task, taskInfo, FtmMessageType.PreProcessData)
            }
        }
    }

    /**
     * Runs in three stages that must stay in this order: drain or open the mailbox until it is
     * writable, write the ReadParameter command, then poll for the reply. A mailbox that never
     * becomes writable, or a reply that never arrives, raises FtmNegativeExit.
     */
    private fun readParameter(
        parameter: FtmParameter, tag: NfcV, task: ProcessDataFtmTask, taskInfo: EvnevexNFCTaskProductInfo, type: FtmMessageType
    ) {
        helper.log("Check if Ftm is clear", DebugLevel.MEDIUM, task)
        if(!makeFtmClearMailbox(tag, task)) {
            throw NfcEvnevexError(NfcEvnevexErrorType.FtmNegativeExit)
        }

        helper.log("Read parameter index ${parameter.index.index}.${parameter.index.subIndex}", DebugLevel.MEDIUM, task)
        // Up to three write attempts. Failures on attempts 1 and 2 are dropped silently, and a
        // failure on attempt 3 is rethrown unchanged.
        for (i in 1..3) {
            try {
                requestWriteMsg(tag, task, buildCommand(NfcFtmEvnevexCmd.ReadParameter, taskInfo, parameter.index))
                break
            } catch (exception: InterruptedException) {
                throw exception
            } catch (exception : Exception) {
                if (i == 3){
                    throw exception
                }
            }
        }

        if (!receiveFtmMessage(tag, task, type)) {
            throw NfcEvnevexError(NfcEvnevexErrorType.FtmNegativeExit)
        }

    }

    /**
     * Polls up to 21 times and forwards the first readable host message with the given type, then
     * returns true; false means no message arrived in any cycle. Unlike makeFtmClearMailbox, a
     * message is also taken when it only can be read, not just when it must be.
     */
    private fun receiveFtmMessage(tag: NfcV, task: ProcessDataFtmTask, type: FtmMessageType) : Boolean {
        for (i in 0..hostMissedMsg) {
            try {
                val mbCtrlDyn = requestMbCtrlDyn(tag, task, true)

                if (mbCtrlDyn.registerValid()) {
                    if (mbCtrlDyn.isMailboxActive()) {
                        // Read the initial response
                        if (mbCtrlDyn.mustReadHostMsg() || mbCtrlDyn.canReadHostMsg()) {
                            // The length byte from the device is passed unchanged as the count of
                            // the read command.
                            val msgLen = requestReadMsgLen(tag, task)
                            val data = requestReadMsg(tag, task, msgLen)

                            val sendData: HashMap<String, Any> =
                                hashMapOf("type" to type.value, "data" to data)

                            // When no activity is available, the message is dropped without
                            // notice, yet the method still reports success.
                            helper.getActivity()?.runOnUiThread {
                                ftmHandler.eventSink?.success(sendData)
                            }
                            return true
                        }
                    } else {
                        // An inactive mailbox is re-enabled here, and the reply is looked for on
                        // the next cycle.
                        openFtm(tag, task)
                    }
                }
            } catch (exception: InterruptedException) {
                throw exception
            } catch (exception: TagLostException) {
                // Tag lost: try again in the next cycle
            } catch (error: NfcEvnevexError) {
                // Protocol errors are only logged, and the loop keeps polling until its cycles run
                // out.
                val devMessage = "${error.errorType} - ${error.devMsg}"
                helper.log(devMessage, DebugLevel.LOW, task, DataLogType.ErrorMessage)
            } catch (exception: Exception) {
                helper.log("$exception", DebugLevel.LOW, task, DataLogType.ErrorMessage)
            }

            Thread.sleep(waitingCyc)
        }
        return false
    }

    /**
     * Reads and discards every message the host must read, so stale replies are not taken for the
     * answer to the next command. It returns true once the register reports the mailbox as
     * writable, and false after 21 cycles without that state.
     */
    private fun makeFtmClearMailbox(tag: NfcV, task: ProcessDataFtmTask): Boolean {
        for (i in 0..hostMissedMsg) {
            try {
                val mbCtrlDyn = requestMbCtrlDyn(tag, task, true)

                if (mbCtrlDyn.registerValid()) {
                    if (mbCtrlDyn.isMailboxActive()) {
                        if (mbCtrlDyn.mustReadHostMsg()) {
                            val msgLen = requestReadMsgLen(tag, task)
                            val data = requestReadMsg(tag, task, msgLen)
                            // Do not send ftm message to UI
                            // To read old configuration messages from the device
                        } else if (mbCtrlDyn.canWriteMsg()) {
                            return true
                        }
                    } else {
                        openFtm(tag, task)
                    }
                }
                // Sent after every cycle that raised no exception, including cycles that only
                // drained a message or opened the mailbox.
                hasConnectionFeedback()
            } catch (exception: InterruptedException) {
                throw exception
            } catch (exception: TagLostException) {
                helper.log("No connection to tag", DebugLevel.LOW, task, DataLogType.ErrorMessage)
                hasLostConnectionFeedback()
            } catch (error: NfcEvnevexError) {
                val devMessage = "${error.errorType} - ${error.devMsg}"
                helper.log(devMessage, DebugLevel.LOW, task, DataLogType.ErrorMessage)
            } catch (exception: Exception) {
                helper.log("$exception", DebugLevel.LOW, task, DataLogType.ErrorMessage)
            }

            Thread.sleep(waitingCyc)
        }
        return false
    }

    /**
     * Works as a small state machine. pdInitialSend is true while a ReadProcessData request is
     * waiting for its answer, and hostMsgCnt counts the cycles it has waited. When the mailbox is
     * writable and no request is waiting, a request is sent. Once the answer is read, it is
     * forwarded as ProcessData and the state goes back to sending. Example: a request sent at
     * count 0 reaches count 21 after 21 more cycles, and 21 > 20 triggers a resend and a reset to
     * 0.
     */
    private fun readProcessData(tag: NfcV, task: ProcessDataFtmTask, taskInfo: EvnevexNFCTaskProductInfo) {
        var hostMsgCnt = 0
        var pdInitialSend = false

        while (true){
            // Deadline one second after the start of this cycle; only the tag-lost handler uses
            // it.
            val mark = TimeSource.Monotonic.markNow()
            val deadline = mark + 1.seconds

            // Counts only while a request is waiting, so the resend threshold measures cycles
            // since the last write.
            if(pdInitialSend) {
                hostMsgCnt++
            }
            try {
                val mbCtrlDyn = requestMbCtrlDyn(tag, task, true)

                if (mbCtrlDyn.registerValid()) {
                    if (!mbCtrlDyn.isMailboxActive()) {
                        openFtm(tag, task)
                    } else {
                        // A message the host must read is always consumed so the mailbox frees up.
                        // It is forwarded only when a request was waiting; otherwise it is
                        // discarded.
                        if (mbCtrlDyn.mustReadHostMsg()) {
                            val msgLen = requestReadMsgLen(tag, task)
                            val data = requestReadMsg(tag, task, msgLen)
                            if (pdInitialSend) {
                                pdInitialSend = false
                                val sendData: HashMap<String, Any> =
                                    hashMapOf("type" to FtmMessageType.ProcessData.value, "data" to data)
                                helper.getActivity()?.runOnUiThread {
                                    ftmHandler.eventSink?.success(sendData)
                                }
                            }
                        } else if (mbCtrlDyn.canReadHostMsg() && pdInitialSend) {
                            val msgLen = requestReadMsgLen(tag, task)
                            val data = requestReadMsg(tag, task, msgLen)
                            pdInitialSend = false
                            val sendData: HashMap<String, Any> =
                                hashMapOf("type" to FtmMessageType.ProcessData.value, "data" to data)
                            helper.getActivity()?.runOnUiThread {
                                ftmHandler.eventSink?.success(sendData)
                            }
                        } else if(mbCtrlDyn.canWriteMsg()){
                            if(pdInitialSend) {
                                if(hostMsgCnt > hostMissedMsg) {
                                    // Send read process data until host respond ---------------------------------------------------
                                    requestWriteMsg(tag, task, buildCommand(NfcFtmEvnevexCmd.ReadProcessData, taskInfo))
                                    hostMsgCnt = 0
                                }
                            }else{
                                // Send initial read process data until the device sends data --------------------------------------------
                                requestWriteMsg(tag, task, buildCommand(NfcFtmEvnevexCmd.ReadProcessData, taskInfo))
                                pdInitialSend = true
                                hostMsgCnt = 0
                            }
                        }
                    }
                }
                hasConnectionFeedback()
            } catch (exception: InterruptedException) {
                throw exception
            } catch (exception: TagLostException) {
                helper.log("No connection to tag", DebugLevel.LOW, task, DataLogType.ErrorMessage)
                hasLostConnectionFeedback()
                // Resetting both values makes the next cycle with a writable mailbox send a fresh
                // initial request instead of waiting on one that may be lost.
                pdInitialSend = false
                hostMsgCnt = 0
                // If the failure came within a second of the cycle start, the loop pauses a
                // further 1000 ms before the usual waitingCyc sleep.
                if (deadline.hasNotPassedNow()) {
                    Thread.sleep(1000)
                }
            } catch (error: NfcEvnevexError) {
                val devMessage = "${error.errorType} - ${error.devMsg}"
                helper.log(devMessage, DebugLevel.LOW, task, DataLogType.ErrorMessage)
            } catch (exception: Exception) {
                helper.log("$exception", DebugLevel.LOW, task, DataLogType.ErrorMessage)
            }

            Thread.sleep(waitingCyc)
        }
    }

    /**
     * Reports a working tag as ConnectionData true. Any failure except an interrupt is ignored, so
     * feedback can never break a polling loop.
     */
    private fun hasConnectionFeedback() {
        try {
            val sendData: HashMap<String, Any> =
                hashMapOf("type" to FtmMessageType.ConnectionData.value, "data" to true)
            helper.getActivity()?.runOnUiThread {
                ftmHandler.eventSink?.success(sendData)
            }
        } catch (exception: InterruptedException) {
            throw exception
        } catch (exception: Exception) {
        }
    }

    /**
     * Counterpart that reports ConnectionData false. Errors are handled the same way, so only an
     * interrupt escapes.
     */
    private fun hasLostConnectionFeedback() {
        try {
            val sendData: HashMap<String, Any> =
                hashMapOf("type" to FtmMessageType.ConnectionData.value, "data" to false)
            helper.getActivity()?.runOnUiThread {
                ftmHandler.eventSink?.success(sendData)
            }
        } catch (exception: InterruptedException) {
            throw exception
        } catch (exception: Exception) {
        }
    }

    /**
     * Lays out the message as: device id bytes, the command value, a 0x00 byte, the optional index
     * bytes, and a CRC computed over all bytes before it. Example: a 4-byte device id with no
     * index gives a 6-byte body, and the CRC from calcCrc is appended to it.
     */
    private fun buildCommand(cmd: NfcFtmEvnevexCmd, taskInfo: EvnevexNFCTaskProductInfo, index: IOLinkIndex? = null) : ByteArray{
        var command = byteArrayOf()
        command += taskInfo.getMemoryInfo().deviceIdAsArray
        command += byteArrayOf(cmd.value, 0x00)
        if(index != null){
            command += index.asByteArray()
        }
        command += helper.calcCrc(command, taskInfo.getMemoryInfo())
        return command
    }

    /**
     * Reads MB_MODE and, only if it is set, opens a configuration session, writes it to 0, and
     * reads it again. A mode that is already off causes no writes, and a mode still on after the
     * write throws FtmNegativeExit.
     */
    @Throws(NfcEvnevexError::class)
    fun closeFtm(tag: NfcV, task: EvnevexNFCTask) {
        var enabled = requestMbMode(tag, task)
        if(enabled) {
            requestOpenConfigurationSession(tag, task)
            requestDisableMbMode(tag, task)
            enabled = requestMbMode(tag, task)
        }

        if(enabled){
            throw NfcEvnevexError(
                NfcEvnevexErrorType.FtmNegativeExit,
                devMsg = LogDevMessages(
                    "Cannot deactivate MB_Mode",
                    DebugLevel.LOW, DataLogType.ErrorMessage
                )
            )
        }
    }

    /**
     * The configuration session is opened first, because the MB_MODE write below is a
     * configuration write. MB_MODE is enabled only if the read shows it off and is checked again
     * afterwards. The dynamic MB_EN bit is then handled the same way, and either step failing
     * throws FtmNegativeExit.
     */
    @Throws(NfcEvnevexError::class)
    fun openFtm(tag: NfcV, task: EvnevexNFCTask) {
        requestOpenConfigurationSession(tag, task)

        var enabled = requestMbMode(tag, task)
        if(!enabled) {
            requestEnableMbMode(tag, task)
            enabled = requestMbMode(tag, task)
        }

        if(!enabled){
            throw NfcEvnevexError(
                NfcEvnevexErrorType.FtmNegativeExit,
                devMsg = LogDevMessages(
                    "Cannot set MB_Mode to active",
                    DebugLevel.LOW, DataLogType.ErrorMessage
                )
            )
        }

        val mbCtrlDyn = requestMbCtrlDyn(tag, task)
        // MB_EN is written only when it reads as clear, and one more read decides whether the
        // enable worked.
        if(!mbCtrlDyn.MB_EN){
            requestEnableMbCtrlDyn(tag, task)

            if(requestMbCtrlDyn(tag, task).MB_EN){
                helper.log(
                    "Mailbox is dynamic activated",
                    DebugLevel.LOW, task, DataLogType.Message
                )
            }else{
                throw NfcEvnevexError(
                    NfcEvnevexErrorType.FtmNegativeExit,
                    devMsg = LogDevMessages(
                        "Cannot set MB_En to active",
                        DebugLevel.LOW, DataLogType.ErrorMessage
                    )
                )
            }
        }
    }

    /**
     * Writes 0x01 to the MB_CTRL_Dyn dynamic register. On an error response, any response bytes
     * are logged before ReponseError is thrown.
     */
    @Throws(NfcEvnevexError::class)
    private fun requestEnableMbCtrlDyn(tag: NfcV, task: EvnevexNFCTask) {

        //      Request_flags | NfcCommand | VendorId | Dyn_Addr | Value
        val data = byteArrayOf(
            NfcIso15693EvnevexRequestFlags.DefaultRequest.value,
            NfcSTCommand.WriteDynRegister.value,
            NfcVendorId.ST.value,
            NfcReadDynConfig.MB_CTRL_Dyn.value,
            0x01.toByte()
        )

        helper.log("Request enable MB_CTRL_Dyn", DebugLevel.MEDIUM, task, DataLogType.Message)

        val nfcResponse = doFtmOperation(tag, data, task)
        if (nfcResponse.error != null) {
            helper.log(
                "MB_CTRL_Dyn Value: ${nfcResponse.rspData?.contentToString()}",
                DebugLevel.LOW, task, DataLogType.ErrorMessage
            )
            throw NfcEvnevexError(NfcEvnevexErrorType.ReponseError)
        }
    }

    /**
     * Reads the MB_CTRL_Dyn dynamic register and decodes only the first response byte. An error, a
     * null response or an empty response all become ReponseError. reduceLog skips the request log
     * line and is also passed to debugPrint, so the polling loops can call this every cycle
     * without flooding the log.
     */
    @Throws(NfcEvnevexError::class)
    private fun requestMbCtrlDyn(tag: NfcV, task: EvnevexNFCTask, reduceLog: Boolean = false) : MB_CTRL_Dyn {

        //      Request_flags | NfcCommand | VendorId | Dyn_Addr
        val data = byteArrayOf(
            NfcIso15693EvnevexRequestFlags.DefaultRequest.value,
            NfcSTCommand.ReadDynRegister.value,
            NfcVendorId.ST.value,
            NfcReadDynConfig.MB_CTRL_Dyn.value
        )

        if(!reduceLog) {
            helper.log(
                "Request MB_CTRL_Dyn",
                DebugLevel.MEDIUM, task, DataLogType.Message
            )
        }

        val nfcResponse = doFtmOperation(tag, data, task)
        if (nfcResponse.error != null) {
            throw NfcEvnevexError(NfcEvnevexErrorType.ReponseError)
        } else if (nfcResponse.rspData == null) {
            throw NfcEvnevexError(NfcEvnevexErrorType.ReponseError)
        } else if (nfcResponse.rspData.isEmpty()) {
            throw NfcEvnevexError(NfcEvnevexErrorType.ReponseError)
        }

        val response = MB_CTRL_Dyn.fromNfcRsp(nfcResponse.rspData[0])
        helper.log(
            response.debugPrint(reduceLog),
            DebugLevel.MEDIUM, task, DataLogType.Message
        )

        return response
    }

    /**
     * Returns whether bit 0 of the first MB_MODE response byte is set, and logs the result either
     * way. An error, a null or an empty response throws.
     */
    @Throws(NfcEvnevexError::class)
    private fun requestMbMode(tag: NfcV, task: EvnevexNFCTask) : Boolean {

        //      Request_flags | NfcCommand | VendorId | Config_Addr
        val data = byteArrayOf(
            NfcIso15693EvnevexRequestFlags.DefaultRequest.value,
            NfcSTCommand.ReadConfig.value,
            NfcVendorId.ST.value,
            NfcReadConfig.MB_MODE.value
        )

        val nfcResponse = doFtmOperation(tag, data, task)
        if(nfcResponse.error != null || nfcResponse.rspData == null || nfcResponse.rspData.isEmpty()){
            throw NfcEvnevexError(NfcEvnevexErrorType.ReponseError)
        }

        if(nfcResponse.rspData[0].toInt().and(0x01) == 0x00){
            helper.log("TFM is forbidden.", DebugLevel.LOW, task, DataLogType.ErrorMessage)
            return false
        }

        helper.log("TFM is authorized.", DebugLevel.LOW, task)

        return true
    }

    /**
     * Writes 0x01 to MB_MODE. The result is true whenever no error is reported, so callers read
     * the register again to confirm the change.
     */
    @Throws(NfcEvnevexError::class)
    private fun requestEnableMbMode(tag: NfcV, task: EvnevexNFCTask) : Boolean {

        //      Request_flags | NfcCommand | VendorId | Config_Addr | Value
        val data = byteArrayOf(
            NfcIso15693EvnevexRequestFlags.DefaultRequest.value,
            NfcSTCommand.WriteConfig.value,
            NfcVendorId.ST.value,
            NfcReadConfig.MB_MODE.value,
            0x01
        )

        helper.log("Request enable MB_CTRL", DebugLevel.MEDIUM, task, DataLogType.Message)

        val nfcResponse = doFtmOperation(tag, data, task)
        if (nfcResponse.error != null) {
            throw NfcEvnevexError(NfcEvnevexErrorType.ReponseError)
        }

        return true
    }

    /**
     * Writes 0x00 to MB_MODE. The returned value is always false; closeFtm ignores it and reads
     * the register again instead.
     */
    @Throws(NfcEvnevexError::class)
    private fun requestDisableMbMode(tag: NfcV, task: EvnevexNFCTask) : Boolean {

        //      Request_flags | NfcCommand | VendorId | Config_Addr | Value
        val data = byteArrayOf(
            NfcIso15693EvnevexRequestFlags.DefaultRequest.value,
            NfcSTCommand.WriteConfig.value,
            NfcVendorId.ST.value,
            NfcReadConfig.MB_MODE.value,
            0x00
        )

        helper.log("Request disable MB_CTRL", DebugLevel.MEDIUM, task, DataLogType.Message)

        val nfcResponse = doFtmOperation(tag, data, task)
        if (nfcResponse.error != null) {
            throw NfcEvnevexError(NfcEvnevexErrorType.ReponseError)
        }

        return false
    }

    /**
     * Returns the first response byte as a signed Byte. The log shows it unsigned, so a length of
     * 0xFF logs 255 while the Byte value is -1; it is used only as the raw count field of
     * requestReadMsg.
     */
    @Throws(NfcEvnevexError::class)
    private fun requestReadMsgLen(tag: NfcV, task: EvnevexNFCTask) : Byte {

        //      Request_flags | NfcCommand | VendorId
        val data = byteArrayOf(
            NfcIso15693EvnevexRequestFlags.DefaultRequest.value,
            NfcSTCommand.ReadMsgLEN.value,
            NfcVendorId.ST.value
        )

        helper.log("Request Read_MSG_LEN", DebugLevel.HIGH, task, DataLogType.Message)

        val nfcResponse = doFtmOperation(tag, data, task)
        if (nfcResponse.error != null) {
            throw NfcEvnevexError(NfcEvnevexErrorType.ReponseError)
        }else if (nfcResponse.rspData == null){
            throw NfcEvnevexError(NfcEvnevexErrorType.ReponseError)
        }else if (nfcResponse.rspData.isEmpty()){
            throw NfcEvnevexError(NfcEvnevexErrorType.ReponseError)
        }

        val msgLen = nfcResponse.rspData[0]
        helper.log(
            "Read_MSG_LEN Value: ${msgLen.toUByte()}",
            DebugLevel.HIGH, task, DataLogType.Message
        )
        return msgLen
    }

    /**
     * Reads from offset 0x00 with the given count byte and returns the whole response array. An
     * error, a null response or an empty response throws ReponseError.
     */
    @Throws(NfcEvnevexError::class)
    private fun requestReadMsg(tag: NfcV, task: EvnevexNFCTask, count: Byte) : ByteArray {

        //      Request_flags | NfcCommand | VendorId | 0x00 | Count
        val data = byteArrayOf(
            NfcIso15693EvnevexRequestFlags.DefaultRequest.value,
            NfcSTCommand.ReadMsg.value,
            NfcVendorId.ST.value,
            0x00.toByte(),
            count
        )

        helper.log("Request Read_MSG", DebugLevel.MEDIUM, task, DataLogType.Message)

        val nfcResponse = doFtmOperation(tag, data, task)
        if (nfcResponse.error != null) {
            throw NfcEvnevexError(NfcEvnevexErrorType.ReponseError)
        }else if (nfcResponse.rspData == null){
            throw NfcEvnevexError(NfcEvnevexErrorType.ReponseError)
        }else if (nfcResponse.rspData.isEmpty()){
            throw NfcEvnevexError(NfcEvnevexErrorType.ReponseError)
        }

        helper.log(nfcResponse.rspData.contentToString(), DebugLevel.LOW, task, DataLogType.FtmMessage)

        return nfcResponse.rspData
    }

    /**
     * The length field holds data.size - 1. For example, an 8-byte message sends 7. toByte keeps
     * only the low 8 bits, so sizes above 256 wrap, and empty data gives 0xFF.
     */
    @Throws(NfcEvnevexError::class)
    private fun requestWriteMsg(tag: NfcV, task: EvnevexNFCTask, data : ByteArray) {

        //      Request_flags | NfcCommand | VendorId | Length - 1 | Data
        var cmdData = byteArrayOf(
            NfcIso15693EvnevexRequestFlags.DefaultRequest.value,
            NfcSTCommand.WriteMsg.value,
            NfcVendorId.ST.value,
            (data.size - 1).toByte()
        )
        // The payload follows the four header bytes directly.
        cmdData += data

        helper.log("Request Write_MSG", DebugLevel.MEDIUM, task, DataLogType.Message)

        val nfcResponse = doFtmOperation(tag, cmdData, task)
        if (nfcResponse.error != null) {
            helper.log(
                "Write_MSG Value: ${nfcResponse.rspData?.contentToString()}",
                DebugLevel.LOW, task, DataLogType.ErrorMessage
            )
            throw NfcEvnevexError(NfcEvnevexErrorType.ReponseError)
        }

        // The payload is logged only after the write succeeded.
        helper.log(data.contentToString(), DebugLevel.LOW, task, DataLogType.FtmWriteMessage)
    }

    /**
     * Sends a PresentPassword command to open the configuration session that openFtm and closeFtm
     * need before writing MB_MODE. An error response throws ReponseError.
     */
    @Throws(NfcEvnevexError::class)
    private fun requestOpenConfigurationSession(tag: NfcV, task: EvnevexNFCTask) {

        //      Request_flags | NfcCommand | VendorId | Password data
        val cmdData = byteArrayOf(
            NfcIso15693EvnevexRequestFlags.DefaultRequest.value,
            NfcSTCommand.PresentPassword.value,
            NfcVendorId.ST.value,
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
        ) + ByteArray(5){0}

        val nfcResponse = doFtmOperation(tag, cmdData, task)
        if (nfcResponse.error != null) {
            throw NfcEvnevexError(NfcEvnevexErrorType.ReponseError)
        }
    }

    /**
     * Turns a false result from the EH_CTRL_Dyn check into a DeviceOffline error; response errors
     * from the check propagate unchanged.
     */
    @Throws(NfcEvnevexError::class)
    fun throwWhenOffline(nfcV: NfcV, task: EvnevexNFCTask)  {
        if(!request_EH_CTRL_Dyn(nfcV, task)){
            throw NfcEvnevexError(NfcEvnevexErrorType.DeviceOffline)
        }
    }

    /**
     * Reads the EH_CTRL_Dyn dynamic register and expects exactly one byte back. The 0x08 bit of
     * that byte decides the result, which the code logs as Vcc present or absent. A null response
     * throws, and any response length other than 1 is logged and raises ReponseError.
     */
    @Throws(NfcEvnevexError::class)
    fun request_EH_CTRL_Dyn(
        tag: NfcV,
        task: EvnevexNFCTask
    ): Boolean{
        val data = byteArrayOf(
            NfcIso15693EvnevexRequestFlags.DefaultRequest.value,
            NfcSTCommand.ReadDynRegister.value,
            NfcVendorId.ST.value,
            NfcReadDynConfig.EH_CTRL_Dyn.value
        )

        helper.log("Request EH_CTRL", DebugLevel.MEDIUM, task, DataLogType.Message)

        val rspData = doFtmOperation(tag, data, task).rspData ?: throw NfcEvnevexError(
            NfcEvnevexErrorType.ReponseError
        )

        if(rspData.size == 1){
            if(rspData[0].toInt().and(0x08) != 0x00){
                helper.log("Vcc is present", DebugLevel.LOW, task, DataLogType.Message)
                return true
            }else{
                helper.log("Vcc is not present. Device is offline", DebugLevel.LOW, task, DataLogType.ErrorMessage)
                return false
            }
        }
        helper.log("EH_CTRL Value: ${rspData.contentToString()}", DebugLevel.LOW, task, DataLogType.ErrorMessage)
        throw NfcEvnevexError(NfcEvnevexErrorType.ReponseError)
    }

    /**
     * Whatever the exception, it delegates to dropConnection with the task.
     */
    fun handleException(exception: Exception, task: EvnevexNFCTask, dropConnection: (EvnevexNFCTask) -> Unit){
        dropConnection(task)
    }

    /**
     * Delegates to the updateTag function passed to the constructor, so the caller decides how the
     * tag handle is refreshed or reconnected.
     */
    override fun getActualTag(tag: NfcV, task: EvnevexNFCTask, connect: Boolean): NfcV {
        return updateTag(tag, task, connect)
    }
}
