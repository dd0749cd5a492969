/*
 * Connects Flutter to NfcV tags through Android reader mode and runs a small block-based command
 * protocol on the tag. Dart calls arrive on the "nfc_plugin" method channel: startScan turns on
 * reader mode, and sendTask stores a task list that the next connected tag runs on a worker thread
 * through doTasks. doTasks reads a name from the tag, then writes data, sends a reset, or asks
 * Dart whether the device is known before reading two sectors and checking a CRC. Results leave
 * through four event channels: adapter state, device data maps, integer response codes and text
 * log lines. The platform thread, the reader callback and the workers share taskList, lastTag,
 * closed and runningThread, and cancel clears them together.
 */
package com.example.nfc_plugin

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.NfcAdapter.FLAG_READER_NFC_V
import android.nfc.NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS
import android.nfc.TagLostException
import android.nfc.tech.NfcV
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings.ACTION_NFC_SETTINGS
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeoutException

/**
 * One instance serves both the engine and the activity lifecycle. onAttachedToEngine must run
 * before any method call, and an activity must be attached for startScan to work. Every event is
 * posted through the activity, so no events are delivered while none is attached.
 */
class NfcPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
    PluginRegistry.ActivityResultListener {
    /**
     * Created in onAttachedToEngine. Besides receiving calls, doTasks also uses it to ask Dart
     * whether a scanned device is known.
     */
    private lateinit var channel: MethodChannel

    /**
     * Null whenever no activity is attached. Every event is posted with activity?.runOnUiThread,
     * so events from running workers are silently dropped while it is null.
     */
    private var activity: Activity? = null

    /**
     * Null on hardware without NFC. Every use goes through ?., so calls then do nothing or answer
     * false.
     */
    private var adapter: NfcAdapter? = null

    /**
     * The operation pending from Dart. A non-null value is what lets the reader callback connect a
     * tag. doTasks reads its mainOperation, productName, communicationType, header and data. It is
     * cleared by cancel and again after doTasks dispatches.
     */
    private var taskList: TaskList? = null
    /**
     * Becomes false only when no default adapter exists; isSupported returns it as is.
     */
    private var supported = true

    private var mPendingIntent: PendingIntent? = null
    /**
     * The most recent tag delivered by reader mode, updated even while a worker is busy. sendTask
     * reconnects it without a new tap, and getActualTag puts it in place of an older object with
     * the same id.
     */
    private var lastTag : NfcV? = null
    /**
     * Set true once a tag is connected and a worker has been started for it. While it is true, the
     * reader callback ignores newly discovered tags. Only cancel and sendTask reset it to false.
     */
    private var closed = false
    private var handler : Handler? = null

    /**
     * Each handler backs one event channel registered in onAttachedToEngine. Events go out through
     * eventSink?.success, so nothing is sent while a sink is null.
     */
    private val statusStreamHandler = StreamHandler()
    private val deviceStreamHandler = StreamHandler()
    private val responseStreamHandler = StreamHandler()
    private val nfcLoggerStreamHandler = StreamHandler()

    /**
     * Worker threads started for tag operations and reads. The copy-on-write list lets the reader
     * callback and the workers add entries while cancel iterates over a snapshot on the platform
     * thread.
     */
    private val runningThread = CopyOnWriteArrayList<Thread>()

    /**
     * These channel names have to match the names the Dart side subscribes to.
     */
    private val EVENT_CHANNEL = "exampledev.flutter.plugins.nfc_plugin.statusListener"
    private val DEVICE_EVENT_CHANNEL = "exampledev.flutter.plugins.nfc_plugin.deviceListener"
    private val RESPONSE_EVENT_CHANNEL = "exampledev.flutter.plugins.nfc_plugin.responseListener"
    private val NFCLOGGER_EVENT_CHANNEL = "exampledev.flutter.plugins.nfc_plugin.nfcLogger"

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "nfc_plugin")
        channel.setMethodCallHandler(this)

        handler = Handler(Looper.getMainLooper())

        // The lookup uses the application context, so support is known before any activity
        // attaches.
        adapter = android.nfc.NfcAdapter.getDefaultAdapter(flutterPluginBinding.applicationContext)
        if (adapter == null) {
            supported = false
        }

        EventChannel(flutterPluginBinding.binaryMessenger, EVENT_CHANNEL)
            .setStreamHandler(statusStreamHandler)
        EventChannel(flutterPluginBinding.binaryMessenger, DEVICE_EVENT_CHANNEL)
            .setStreamHandler(deviceStreamHandler)
        EventChannel(flutterPluginBinding.binaryMessenger, RESPONSE_EVENT_CHANNEL)
            .setStreamHandler(responseStreamHandler)
        EventChannel(flutterPluginBinding.binaryMessenger, NFCLOGGER_EVENT_CHANNEL)
            .setStreamHandler(nfcLoggerStreamHandler)

        // Adapter on/off transitions go to mReceiver, which forwards them to the status stream
        // through stateHandler.
        val filter = IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
        flutterPluginBinding.applicationContext.registerReceiver(mReceiver, filter)
    }

    /**
     * Every branch completes result exactly once. sendTask and cancel answer null right away, and
     * the real tag outcomes arrive later on the response stream.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "isSupported" -> {
                result.success(supported)
            }
            "isEnabled" -> {
                isNFCEnabled(result)
            }
            "askForNFC" -> {
                askForNFC(result)
            }
            "startScan" -> {
                startScan(result)
            }
            "cancel" -> {
                // Workers are interrupted and the task is cleared before the log line is posted. A
                // helper interrupted while sleeping therefore returns without reporting an error
                // code.
                cancel()
                activity?.runOnUiThread{
                    nfcLoggerStreamHandler.eventSink?.success("Stop communication by user")
                }
                result.success(null)
            }
            "sendTask" -> {
                // Any running work is cancelled first. Then one of three paths runs: reuse the
                // last seen tag at once, keep the task after a failed reconnect, or keep it for
                // the next tap when no tag has been seen.
                cancel()
                if (lastTag != null) {
                    try {
                        // The earlier connection is closed before reconnecting. A failing close is
                        // ignored so that connect is still tried.
                        lastTag!!.close()
                    } catch (e : Exception) {
                        // swallow
                    }
                    closed = false
                    try {
                        lastTag!!.connect()
                        // Marking the tag busy before the worker starts stops the reader callback
                        // from launching a second worker for the same tag.
                        closed = true
                        activity?.runOnUiThread{
                            // -1 on the response stream signals that a tag is connected and work
                            // is starting. startScan emits the same value.
                            responseStreamHandler.eventSink?.success(-1)
                            nfcLoggerStreamHandler.eventSink?.success("NFC Tag is already found")
                        }
                        val thread = Thread {
                            // The task list is parsed on the worker just before doTasks, which
                            // reads taskList, so on this thread the assignment has to come first.
                            taskList = call.argument<Map<String, Any>>("taskList")?.let { TaskList.fromJson(it) }
                            doTasks(lastTag!!)
                        }
                        runningThread.add(thread)
                        thread.start()
                    } catch (ex : Exception) {
                        // The reconnect failed. The task is kept and closed stays false, so the
                        // next tag delivered by reader mode runs it through startScan's callback.
                        taskList = call.argument<Map<String, Any>>("taskList")?.let { TaskList.fromJson(it) }
                    }
                } else {
                    closed = false
                    taskList = call.argument<Map<String, Any>>("taskList")?.let { TaskList.fromJson(it) }
                }
                result.success(null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Chooses which NfcV object to talk through. Up to API level S the passed object is used as
     * is. On later levels, lastTag is used instead when it has the same UID. Example: a worker
     * holds object A, reader mode rediscovers the same tag as B and sets lastTag to B, and every
     * later doOperation on A then transceives through B. A different UID, or no lastTag, keeps the
     * passed tag.
     */
    private fun getActualTag(tag : NfcV) : NfcV {
        return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
            tag
        } else {
            if (lastTag != null) {
                if (tag.tag.id.contentEquals(lastTag!!.tag.id)) {
                    lastTag!!
                } else {
                    tag
                }
            } else {
                tag
            }
        }
    }

    /**
     * Clears closed and taskList so the reader callback stops connecting tags, then interrupts
     * every live worker. The interrupt shows up as InterruptedException from Thread.sleep, and
     * doTasks and its helpers catch it and return without emitting a code.
     */
    private fun cancel() {
        closed = false
        taskList = null
        for (thread in runningThread) {
            if (thread.isAlive) {
                try {
                    thread.interrupt()
                } catch (ex : Exception) {
                    // swallow
                }
            }
        }
        // Interrupted threads are forgotten even if they are still finishing; nothing waits for
        // them to end.
        runningThread.clear()
    }

    /**
     * unregisterReceiver throws IllegalArgumentException if the receiver is not registered on that
     * context. Any failure here is ignored.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        try {
            channel.setMethodCallHandler(null)
            binding.applicationContext.unregisterReceiver(mReceiver)
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Also runs on reattach after a configuration change, so the pending intent and the
     * activity-scoped receiver are created again each time.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
        // The intent relaunches this same activity with FLAG_ACTIVITY_SINGLE_TOP. Apps targeting
        // Android 12 or later must state the mutability of a PendingIntent, hence FLAG_IMMUTABLE.
        mPendingIntent = PendingIntent.getActivity(
            activity, 0,
            Intent(activity, binding.activity.javaClass)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )

        // The same receiver object is also registered on the application context in
        // onAttachedToEngine. This registration is undone in onDetachedFromActivity.
        val filter = IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
        binding.activity.registerReceiver(mReceiver, filter)
    }

    /**
     * A configuration change is handled as a full detach followed by a full attach.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    /**
     * Once activity is null, every activity?.runOnUiThread post does nothing, so workers still
     * running lose their events.
     */
    override fun onDetachedFromActivity() {
        try {
            activity?.unregisterReceiver(mReceiver)
            activity = null
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * adapter?.isEnabled is non-null only when an adapter exists. In that case its real value is
     * returned, which may itself be false. Without an adapter the answer is false.
     */
    private fun isNFCEnabled(result: Result) {
        if (adapter?.isEnabled != null) {
            result.success(adapter?.isEnabled)
            activity?.runOnUiThread{
                nfcLoggerStreamHandler.eventSink?.success("NFC is enabled")
            }
        } else {
            result.success(false)
            activity?.runOnUiThread{
                nfcLoggerStreamHandler.eventSink?.success("NFC is disabled")
            }
        }
    }

    /**
     * Settings open only when an adapter exists and is disabled. Dart gets null at once, not after
     * the user returns, and onActivityResult does not inspect the outcome.
     */
    private fun askForNFC(result: Result) {
        if (adapter?.isEnabled == false) {
            val intent = Intent(ACTION_NFC_SETTINGS)
            activity?.startActivityForResult(intent, 1)
        }
        result.success(null)
    }

    /**
     * Reader mode is limited to NfcV, with platform sounds suppressed and no extras. The callback
     * records every tag in lastTag. It connects and starts a worker only when no worker owns a tag
     * (closed is false) and a task list is pending; otherwise the tag is only remembered for
     * sendTask.
     */
    private fun startScan(result: Result) {
        adapter?.enableReaderMode(
            activity,
            { tag ->
                var nfcV = NfcV.get(tag)
                lastTag = nfcV
                if (!closed) {
                    try {
                        if (taskList != null) {
                            nfcV.connect()
                            closed = true
                            activity?.runOnUiThread{
                                responseStreamHandler.eventSink?.success(-1)
                                nfcLoggerStreamHandler.eventSink?.success("Tag connected")
                            }
                            val thread = Thread {
                                doTasks(nfcV)
                            }
                            runningThread.add(thread)
                            thread.start()
                        }
                    } catch (exception : Exception) {
                        // Connect failures go through response. A TagLostException becomes code 4,
                        // and any other IOException falls to the default code 3. closed stays
                        // false, so a later tap can retry.
                        activity?.runOnUiThread{
                            response(exception)
                            nfcLoggerStreamHandler.eventSink?.success("Tag failed to connect")
                        }
                    }
                }
            },
            FLAG_READER_NFC_V or FLAG_READER_NO_PLATFORM_SOUNDS,
            null
        )

        result.success(null)
    }

    /**
     * Runs on a worker thread for a connected tag. It reads five blocks starting at block 4,
     * decodes the product name and dispatches on taskList.mainOperation. Operation 0 writes and 3
     * resets when the name matches. Operations 1 and 4 go on to a read, 1 only with a matching
     * name. Any other operation with a matching name does nothing. A name mismatch gives code 6.
     */
    private fun doTasks(nfcV: NfcV) {

        // Sends a data transfer as a series of block writes. The steps are: the NOP control write;
        // a status read that decides whether to wait for an acknowledgement; the data, four bytes
        // per block; the write command; optional ACK polling; and a NOP to reset the state. The
        // response stream gets 1 after an ACK and 0 otherwise. For communicationType other than 1,
        // header must hold at least two bytes. A null header throws NullPointerException, which
        // reaches response as code 3.
        fun write(tag : NfcV, communicationType : Int, header : ArrayList<Byte>?, data : ArrayList<Byte>){
            activity?.runOnUiThread{
                nfcLoggerStreamHandler.eventSink?.success("write - start")
            }
            var isOffline = false
            var responseValid = false
            var commandSent = false
            try {
                var resultBytes: ByteArray? = null
                // This four-byte control word is reused for every control write. Type 1 uses fixed
                // values; other types put header[0] and header[1] in front.
                val bytes = ByteArray(4)
                if (communicationType == 1) {
                    bytes[0] = 0
                } else {
                    bytes[0] = header!![0]
                }
                if (communicationType == 1) {
                    bytes[1] = 0
                } else {
                    bytes[1] = header!![1]
                }
                bytes[2] = 0
                bytes[3] = 0

                // NOP command
                for (i in 0..3) {
                    if (communicationType == 1) {
                        resultBytes = writeBlock(tag, 0x21, bytes)
                    } else {
                        resultBytes = writeBlock(tag, 0x20, bytes)
                    }

                    if (resultBytes == null) {
                        Thread.sleep(500)
                    } else {
                        break
                    }
                }
                // Four null replies in a row, with a 500 ms pause after each, end the attempt as a
                // TimeoutException, which response maps to code 4. The same pattern guards every
                // control read and write below.
                if (resultBytes == null) {
                    throw TimeoutException()
                }
                activity?.runOnUiThread{
                    nfcLoggerStreamHandler.eventSink?.success("write - NOP NFC command")
                }

                Thread.sleep(500)
                // Get offline state
                for (i in 0..3) {
                    if (communicationType == 1) {
                        resultBytes = readBlock(tag, 0x22)
                    } else {
                        resultBytes = readBlock(tag, 0x20)
                    }

                    if (resultBytes == null) {
                        Thread.sleep(500)
                    } else {
                        break
                    }
                }
                if (resultBytes == null) {
                    throw TimeoutException()
                }

                // Type 1 checks index 1 first, and a zero there falls through to the index-4 test
                // used for the other types. Index 0 is the reply flag byte, and readBlock only
                // returns replies longer than four bytes, so index 4 exists. Only a zero status
                // leaves isOffline true, and only then does ACK polling run.
                if (communicationType == 1 && resultBytes!![1].toInt() != 0) {
                    isOffline = false
                    activity?.runOnUiThread {
                        nfcLoggerStreamHandler.eventSink?.success("write - device is offline")
                    }
                } else {
                    if (resultBytes!![4].toInt() != 0) {
                        isOffline = false
                        activity?.runOnUiThread {
                            nfcLoggerStreamHandler.eventSink?.success("write - device is offline")
                        }
                    } else {
                        isOffline = true
                    }
                }

                // Data must fill whole four-byte blocks. For example, 10 bytes throws
                // IllegalArgumentException, reported as code 3, before anything is written. An
                // empty list writes no data blocks but still sends the command.
                val dataSize = data.size
                if (dataSize % 4 != 0) {
                    throw IllegalArgumentException()
                }

                var counter = 0
                // Data blocks start at 0x23 for type 1 and 0x21 otherwise, and move up one block
                // per four bytes. For example, 8 bytes of type 1 land in blocks 0x23 and 0x24.
                if (communicationType == 1){
                    counter = 0x23
                } else {
                    counter = 0x21
                }

                // Write data
                var i = 0
                while (i != dataSize) {
                    bytes[0] = data[i]
                    bytes[1] = data[i + 1]
                    bytes[2] = data[i + 2]
                    bytes[3] = data[i + 3]

                    // Each data block gets up to four attempts with no pause between them, unlike
                    // the control writes.
                    for (j in 0..3) {
                        resultBytes = writeBlock(tag, counter.toByte(), bytes)
                        if (resultBytes != null) {
                            break
                        }
                    }
                    if (resultBytes == null) {
                        throw TimeoutException()
                    }
                    counter += 1
                    i += 4
                }
                activity?.runOnUiThread{
                    nfcLoggerStreamHandler.eventSink?.success("write - write data: $data")
                }

                // The command word differs from the NOP only by the value 1: in bytes 0 and 2 for
                // type 1, in byte 2 for other types.
                if (communicationType == 1) {
                    bytes[0] = 1
                } else {
                    bytes[0] = header!![0]
                }
                if (communicationType == 1) {
                    bytes[1] = 0
                } else {
                    bytes[1] = header!![1]
                }
                bytes[2] = 1
                bytes[3] = 0
                // send write command
                for (i in 0..3) {
                    if (communicationType == 1) {
                        resultBytes = writeBlock(tag, 0x21, bytes)
                    } else {
                        resultBytes = writeBlock(tag, 0x20, bytes)
                    }
                    if (resultBytes == null) {
                        Thread.sleep(500)
                    } else {
                        break
                    }
                }
                if (resultBytes == null) {
                    throw TimeoutException()
                }
                activity?.runOnUiThread{
                    nfcLoggerStreamHandler.eventSink?.success("write - nfc command write")
                }
                // From here on the command counts as delivered. A later failure other than
                // IllegalStateException is reported as 1 or 0, not as an error code.
                commandSent = true

                // Polls the status every 500 ms, up to four times. A value of 1 is an ACK; 0 or 3
                // means keep waiting; anything else logs the code and throws
                // IllegalStateException, which ends as code 2. Type 1 reads index 1 of block 0x22,
                // other types index 4 of block 0x20. A null reply just counts as another wait.
                if (isOffline) {
                    for (i in 0..3) {
                        Thread.sleep(500)

                        if (communicationType == 1) {
                            resultBytes = readBlock(tag, 0x22)
                            if (resultBytes == null) {
                                continue
                            } else {
                                if (resultBytes[1].toInt() == 1) {
                                    activity?.runOnUiThread {
                                        nfcLoggerStreamHandler.eventSink?.success("write - ACK")
                                    }
                                    responseValid = true
                                    break
                                } else if (!(resultBytes[1].toInt() == 0 || resultBytes[1].toInt() == 3)) {
                                    val code = resultBytes[1]
                                    activity?.runOnUiThread {
                                        nfcLoggerStreamHandler.eventSink?.success("write - response error code: $code")
                                    }
                                    throw IllegalStateException()
                                }
                            }
                        } else {
                            resultBytes = readBlock(tag, 0x20)
                            if (resultBytes == null) {
                                continue
                            } else {
                                if (resultBytes[4].toInt() == 1) {
                                    activity?.runOnUiThread {
                                        nfcLoggerStreamHandler.eventSink?.success("write - ACK")
                                    }
                                    responseValid = true
                                    break
                                } else if (resultBytes[4].toInt() == 0 || resultBytes[4].toInt() == 3) {
                                    continue
                                } else {
                                    val code = resultBytes[4]
                                    activity?.runOnUiThread {
                                        nfcLoggerStreamHandler.eventSink?.success("write - response error code: $code")
                                    }
                                    throw IllegalStateException()
                                }
                            }
                        }
                    }

                    // Without an ACK the closing NOP is skipped and the result is 0.
                    if (!responseValid) {
                        activity?.runOnUiThread {
                            nfcLoggerStreamHandler.eventSink?.success("write - device is offline")
                        }
                        isOffline = false
                    }

                    // Reset offline state
                    if (isOffline) {
                        // Only after an ACK is the control word set back to the NOP values and
                        // written, with the same four attempts. If every attempt fails, the result
                        // is still 1.
                        if (communicationType == 1) {
                            bytes[0] = 0
                        } else {
                            bytes[0] = header!![0]
                        }
                        if (communicationType == 1) {
                            bytes[1] = 0
                        } else {
                            bytes[1] = header!![1]
                        }
                        bytes[2] = 0
                        bytes[3] = 0

                        for (i in 0..3) {
                            if (communicationType == 1) {
                                resultBytes = writeBlock(tag, 0x21, bytes)
                            } else {
                                resultBytes = writeBlock(tag, 0x20, bytes)
                            }
                            if (resultBytes == null) {
                                activity?.runOnUiThread {
                                    nfcLoggerStreamHandler.eventSink?.success("write - NOP NFC command")
                                }
                                Thread.sleep(500)
                            } else {
                                break
                            }
                        }
                    }
                }

                // set result
                if (responseValid) {
                    activity?.runOnUiThread{
                        responseStreamHandler.eventSink?.success(1)
                    }
                } else {
                    activity?.runOnUiThread{
                        responseStreamHandler.eventSink?.success(0)
                    }
                }
            } catch (e: Exception) {
                // InterruptedException comes from cancel and ends the helper without emitting a
                // code. An IllegalStateException carries a device error code and becomes code 2.
                // Other failures after the command went out report 1 or 0, depending on whether an
                // ACK was seen. Failures before that go through response.
                if (e is InterruptedException) {
                    return
                }
                if (e is IllegalStateException) {
                    response(e)
                } else if (commandSent) {
                    if (responseValid) {
                        activity?.runOnUiThread{
                            responseStreamHandler.eventSink?.success(1)
                        }
                    } else {
                        activity?.runOnUiThread{
                            responseStreamHandler.eventSink?.success(0)
                        }
                    }
                } else {
                    response(e)
                }
            }
        }

        // Follows the same sequence as write, without data blocks: NOP, status read, the reset
        // command, ACK polling when the status allows it, and a closing NOP. The reset command
        // puts 4 in bytes 0 and 2 for type 1, and in byte 2 for other types. Results, exception
        // handling and the header requirement for types other than 1 all match write.
        fun reset(tag: NfcV, communicationType : Int, header : ArrayList<Byte>?) {
            activity?.runOnUiThread{
                nfcLoggerStreamHandler.eventSink?.success("reset - start")
            }
            var isOffline = false
            var responseValid = false
            var commandSent = false
            var resultBytes: ByteArray? = null

            try {
                val bytes = ByteArray(4)
                if (communicationType == 1) {
                    bytes[0] = 0
                } else {
                    bytes[0] = header!![0]
                }
                if (communicationType == 1) {
                    bytes[1] = 0
                } else {
                    bytes[1] = header!![1]
                }
                bytes[2] = 0
                bytes[3] = 0

                // NOP command
                for (i in 0..3) {
                    if (communicationType == 1) {
                        resultBytes = writeBlock(tag, 0x21, bytes)
                    } else {
                        resultBytes = writeBlock(tag, 0x20, bytes)
                    }

                    if (resultBytes == null) {
                        Thread.sleep(500)
                    } else {
                        break
                    }
                }
                if (resultBytes == null) {
                    throw TimeoutException()
                }
                activity?.runOnUiThread{
                    nfcLoggerStreamHandler.eventSink?.success("reset - NOP NFC command")
                }

                Thread.sleep(500)
                // Get offline state
                for (i in 0..3) {
                    if (communicationType == 1) {
                        resultBytes = readBlock(tag, 0x22)
                    } else {
                        resultBytes = readBlock(tag, 0x20)
                    }

                    if (resultBytes == null) {
                        Thread.sleep(500)
                    } else {
                        break
                    }
                }
                if (resultBytes == null) {
                    throw TimeoutException()
                }

                if (communicationType == 1 && resultBytes!![1].toInt() != 0) {
                    isOffline = false
                    activity?.runOnUiThread{
                        nfcLoggerStreamHandler.eventSink?.success("reset - device is offline")
                    }
                } else {
                    if (resultBytes!![4].toInt() != 0) {
                        isOffline = false
                        activity?.runOnUiThread{
                            nfcLoggerStreamHandler.eventSink?.success("reset - device is offline")
                        }
                    } else {
                        isOffline = true
                    }
                }

                if (communicationType == 1) {
                    bytes[0] = 4
                } else {
                    bytes[0] = header!![0]
                }
                if (communicationType == 1) {
                    bytes[1] = 0
                } else {
                    bytes[1] = header!![1]
                }
                bytes[2] = 4
                bytes[3] = 0
                // send reset command
                for (i in 0..3) {
                    if (communicationType == 1) {
                        resultBytes = writeBlock(tag, 0x21, bytes)
                    } else {
                        resultBytes = writeBlock(tag, 0x20, bytes)
                    }
                    if (resultBytes == null) {
                        Thread.sleep(500)
                    } else {
                        break
                    }
                }
                if (resultBytes == null) {
                    throw TimeoutException()
                }
                activity?.runOnUiThread{
                    nfcLoggerStreamHandler.eventSink?.success("reset - reset NFC Command")
                }
                commandSent = true

                if (isOffline) {
                    for (i in 0..3) {
                        Thread.sleep(500)
                        if (communicationType == 1) {
                            resultBytes = readBlock(tag, 0x22)
                            if (resultBytes == null) {
                                continue
                            } else {
                                if (resultBytes!![1].toInt() == 1) {
                                    activity?.runOnUiThread{
                                        nfcLoggerStreamHandler.eventSink?.success("reset - ACK")
                                    }
                                    responseValid = true
                                    break
                                } else if (!(resultBytes!![1].toInt() == 0 || resultBytes!![1].toInt() == 3)) {
                                    val code = resultBytes!![1]
                                    activity?.runOnUiThread{
                                        nfcLoggerStreamHandler.eventSink?.success("reset - response error code: $code")
                                    }
                                    throw IllegalStateException()
                                }
                            }
                        } else {
                            resultBytes = readBlock(tag, 0x20)
                            // For types other than 1, the raw status reply is logged on every
                            // poll. contentToString renders a null reply as "null", so this runs
                            // before the null check without failing.
                            val str = resultBytes.contentToString()
                            Log.i("response", str)
                            if (resultBytes == null) {
                                continue
                            } else {
                                if (resultBytes!![4].toInt() == 1) {
                                    activity?.runOnUiThread{
                                        nfcLoggerStreamHandler.eventSink?.success("reset - ACK")
                                    }
                                    responseValid = true
                                    break
                                } else if (resultBytes!![4].toInt() == 0 || resultBytes!![4].toInt() == 3) {
                                    continue
                                } else {
                                    val code = resultBytes!![4]
                                    activity?.runOnUiThread{
                                        nfcLoggerStreamHandler.eventSink?.success("reset - response error code: $code")
                                    }
                                    throw IllegalStateException()
                                }
                            }
                        }
                    }

                    if (!responseValid) {
                        activity?.runOnUiThread{
                            nfcLoggerStreamHandler.eventSink?.success("reset - device is offline")
                        }
                        isOffline = false
                    }
                    if (isOffline) {
                        if (communicationType == 1) {
                            bytes[0] = 0
                        } else {
                            bytes[0] = header!![0]
                        }
                        if (communicationType == 1) {
                            bytes[1] = 0
                        } else {
                            bytes[1] = header!![1]
                        }
                        bytes[2] = 0
                        bytes[3] = 0

                        // Reset offline state
                        for (i in 0..3) {
                            if (communicationType == 1) {
                                resultBytes = writeBlock(tag, 0x21, bytes)
                            } else {
                                resultBytes = writeBlock(tag, 0x20, bytes)
                            }
                            if (resultBytes == null) {
                                Thread.sleep(500)
                                continue
                            } else {
                                break
                            }
                        }
                    }
                    if (resultBytes != null) {
                        activity?.runOnUiThread {
                            nfcLoggerStreamHandler.eventSink?.success("reset - NOP NFC command")
                        }
                    }
                }
                if (responseValid) {
                    activity?.runOnUiThread{
                        responseStreamHandler.eventSink?.success(1)
                    }
                } else {
                    activity?.runOnUiThread{
                        responseStreamHandler.eventSink?.success(0)
                    }
                }
            } catch (e: Exception) {
                if (e is InterruptedException) {
                    // intentional swallow
                    return
                }
                if (e is IllegalStateException) {
                    response(e)
                } else if (commandSent) {
                    if (responseValid) {
                        activity?.runOnUiThread{
                            responseStreamHandler.eventSink?.success(1)
                        }
                    } else {
                        activity?.runOnUiThread{
                            responseStreamHandler.eventSink?.success(0)
                        }
                    }
                } else {
                    response(e)
                }
            }
        }

        // Reads the device data after Dart has identified the device. It first checks the status
        // block for a pending value of 4 or 1, the values the reset and write commands carry. Only
        // when neither is pending does it send the update command, wait 2.5 s and reconnect. It
        // then reads 32 blocks from block 0 and 32 from block 0x20, checks the CRC in the second
        // sector, and sends both sectors to the device stream, followed by response 0.
        fun readAll(tag: NfcV, communicationType: Int, startIndex: Int, crcIndex: Int){
            activity?.runOnUiThread{
                nfcLoggerStreamHandler.eventSink?.success("read - start")
            }
            val map = HashMap<String,Any>()
            var resultBytes: ByteArray? = ByteArray(5)

            try {
                for (i in 0..3) {
                    if (communicationType == 1) {
                        resultBytes = readBlock(tag, 0x21)
                    } else {
                        resultBytes = readBlock(tag, 0x20)
                    }

                    if (resultBytes == null) {
                        Thread.sleep(500)
                    } else {
                        break
                    }
                }
                if (resultBytes == null) {
                    throw TimeoutException()
                }

                // Skip the update command if a higher priority command is pending
                var readMultipleBlocks = false
                // Index 0 is the reply flag byte. Type 1 checks index 1 and then index 3; other
                // types check only index 3.
                if (communicationType == 1) {
                    if (resultBytes!![1] == 0x4.toByte() || resultBytes!![1] == 0x1.toByte()) {
                        readMultipleBlocks = false
                        activity?.runOnUiThread{
                            nfcLoggerStreamHandler.eventSink?.success("read - higher prio command detected -> no nfc update command")
                        }

                    } else {
                        if (resultBytes!![3] == 0x4.toByte() || resultBytes!![3] == 0x1.toByte()) {
                            readMultipleBlocks = false
                            activity?.runOnUiThread{
                                nfcLoggerStreamHandler.eventSink?.success("read - higher prio command detected -> no nfc update command")
                            }
                        } else {
                            readMultipleBlocks = true
                        }
                    }
                } else {
                    if (resultBytes!![3] == 0x4.toByte() || resultBytes!![3] == 0x1.toByte()) {
                        readMultipleBlocks = false
                        activity?.runOnUiThread{
                            nfcLoggerStreamHandler.eventSink?.success("read - higher prio command detected -> no nfc update command")
                        }
                    } else {
                        readMultipleBlocks = true
                    }
                }

                // NFC Command Update
                if (readMultipleBlocks) {
                    // Other types copy status bytes 1 and 2 into the command's first two bytes
                    // instead of using fixed values.
                    val bytes = ByteArray(4)
                    if (communicationType == 1) {
                        bytes[0] = 5
                    } else {
                        bytes[0] = resultBytes!![1]
                    }
                    if (communicationType == 1) {
                        bytes[1] = 0
                    } else {
                        bytes[1] = resultBytes!![2]
                    }
                    bytes[2] = 5
                    bytes[3] = 0

                    try {
                        for (i in 0..3) {
                            if (communicationType == 1) {
                                resultBytes = writeBlock(tag, 0x21, bytes)
                            } else {
                                resultBytes = writeBlock(tag, 0x20, bytes)
                            }
                            if (resultBytes == null) {
                                Thread.sleep(500)
                            } else {
                                break
                            }
                        }
                        if (resultBytes == null) {
                            throw TimeoutException()
                        }
                        activity?.runOnUiThread{
                            nfcLoggerStreamHandler.eventSink?.success("read - nfc command update")
                        }

                        // wait before reconnecting
                        Thread.sleep(2500)

                        // After the 2.5 s pause the tag is reconnected through getActualTag, so a
                        // newer object with the same UID is used if reader mode rediscovered the
                        // tag. A failed reconnect is ignored and the reads below go ahead.
                        try {
                            getActualTag(tag).connect()
                        } catch (exception: Exception) {
                            // swallow
                        }
                    } catch (exception: Exception) {
                        // An AccessException from the update write is tolerated and the read
                        // continues. Other failures, including TimeoutException and
                        // InterruptedException, are rethrown to the outer handler.
                        if (exception is AccessException) {
                            // access denied: continue without reconnecting
                        } else {
                            throw exception
                        }
                    }
                }

                // Up to four attempts with no pause. A successful reply still has its flag byte at
                // index 0, which copyOfRange(1, size) removes below.
                for (i in 0..3) {
                    // The count of 32 goes out as 31, because readMultipleBlock subtracts one.
                    resultBytes = readMultipleBlock(tag, 0x00, 32)
                    if (resultBytes == null) {
                        continue
                    } else {
                        break
                    }
                }
                if (resultBytes == null) {
                    throw TimeoutException()
                }
                val readOnlyData = resultBytes!!.copyOfRange(1, resultBytes!!.size)
                map.put("readOnlyData", readOnlyData)
                activity?.runOnUiThread{
                    nfcLoggerStreamHandler.eventSink?.success("read - first sector: ${readOnlyData.contentToString()}")
                }

                for (i in 0..3) {
                    resultBytes = readMultipleBlock(tag, 0x20, 32)
                    if (resultBytes == null) {
                        continue
                    } else {
                        break
                    }
                }
                if (resultBytes == null) {
                    throw TimeoutException()
                }
                val bytes: ByteArray = resultBytes!!.copyOfRange(1, resultBytes!!.size)
                activity?.runOnUiThread{
                    nfcLoggerStreamHandler.eventSink?.success("read - second sector: ${bytes.contentToString()}")
                }

                // The sector must be longer than crcIndex + 2, so crcIndex 60 needs at least 63
                // bytes. Shorter data is treated as a CRC failure (code 8).
                if (bytes.size > crcIndex + 2) {
                    val crcCheck : Int
                    // Type 1 runs crc16 from startIndex and expects the low byte at crcIndex and
                    // the high byte at crcIndex + 1. Other types run crcOld16 from startIndex - 2
                    // and expect the high byte first. Example: a crcCheck of 0x1234 must appear as
                    // 34 12 for type 1 and as 12 34 otherwise.
                    if (communicationType == 1) {
                        crcCheck = crc16(bytes, startIndex, crcIndex)
                    } else {
                        crcCheck = crcOld16(bytes, startIndex - 2, crcIndex)
                    }

                    if (communicationType == 1) {
                        if (((crcCheck and 0xFF).toByte() != bytes[crcIndex]) ||
                            ((crcCheck and 0xFF00 shr 8).toByte() != bytes[crcIndex + 1])) {
                            activity?.runOnUiThread{
                                nfcLoggerStreamHandler.eventSink?.success("read - CRC mismatch")
                            }
                            throw CrcMismatch()
                        }
                    } else {
                        if (((crcCheck and 0xFF).toByte() != bytes[crcIndex + 1]) ||
                            ((crcCheck and 0xFF00 shr 8).toByte() != bytes[crcIndex])) {
                            activity?.runOnUiThread{
                                nfcLoggerStreamHandler.eventSink?.success("read - CRC mismatch")
                            }
                            throw CrcMismatch()
                        }
                    }

                    // Stores a fresh copy of the same reply, also without the flag byte.
                    map.put("readWriteData", resultBytes!!.copyOfRange(1, resultBytes!!.size))
                    map.put("communicationType", communicationType)

                    // The device map and response 0 go out in one UI post, so listeners receive
                    // the map first.
                    activity?.runOnUiThread{
                        deviceStreamHandler.eventSink?.success(map)
                        responseStreamHandler.eventSink?.success(0)
                    }
                } else {
                    activity?.runOnUiThread{
                        nfcLoggerStreamHandler.eventSink?.success("read - second sector seems to be too short")
                    }
                    throw CrcMismatch()
                }
            } catch (e: Exception) {
                // Every failure in readAll except an interrupt becomes a response code; for
                // example, CrcMismatch gives 8 and TimeoutException gives 4.
                if (e is InterruptedException) {
                    return
                }
                response(e)
            }
        }

        try {
            val map = HashMap<String,Any>()
            var resultBytes: ByteArray? = null
            // The name is read as five blocks from block 4, with up to four retries and no pause
            // between them.
            for (i in 0..3) {
                resultBytes = readMultipleBlock(nfcV, 0x04, 5)
                if (resultBytes == null) {
                    continue
                } else {
                    break
                }
            }
            if (resultBytes == null) {
                throw TimeoutException()
            }
            // Drops the flag byte, one more leading byte and the last three bytes, then decodes
            // the rest as UTF-8. The loop below cuts the string at the first NUL character, so
            // "AB" followed by zero padding becomes "AB".
            var resultString = String(resultBytes!!.copyOfRange(2, resultBytes!!.size - 3), Charsets.UTF_8)
            // removes \u0000
            var counter = 0
            while (counter < resultString.length) {
                if (resultString[counter].toInt() == 0) {
                    resultString = resultString.substring(0, counter)
                    break
                }
                counter++
            }

            // Operations other than 1 and 4 finish here. Operation 0 writes and 3 resets only when
            // the name equals productName. Any other operation with a matching name does nothing,
            // and a mismatch throws DeviceNameException (code 6). A null taskList never equals the
            // name, so it reaches the quiet return.
            if (taskList?.mainOperation != 4 && taskList?.mainOperation != 1) {

                if (resultString == taskList?.productName) {
                    if (taskList?.mainOperation == 0) {
                        write(nfcV, taskList?.communicationType!!, taskList?.header, taskList?.data!!)
                    } else if (taskList?.mainOperation == 3) {
                        reset(nfcV, taskList?.communicationType!!, taskList?.header)
                    }
                    // Clearing taskList keeps the reader callback from repeating the operation.
                    // closed stays true until cancel or sendTask resets it, so later taps connect
                    // nothing until then.
                    taskList = null
                    return
                } else if (taskList == null)
                    return
                else {
                    activity?.runOnUiThread{
                        nfcLoggerStreamHandler.eventSink?.success("Productname $resultString != ${taskList?.productName}")
                    }
                    throw DeviceNameException()
                }

            }
            // A read task requires a matching product name
            if (taskList?.mainOperation == 1 && resultString != taskList?.productName) {
                // Reached only if another thread cleared taskList after the condition above was
                // checked; that case ends quietly.
                if (taskList == null)
                    return
                activity?.runOnUiThread{
                    nfcLoggerStreamHandler.eventSink?.success("Productname $resultString != ${taskList?.productName}")
                }
                throw DeviceNameException()
            }
            map["name"] = resultString

            // Dart's reply must be a map with Int values for startIndex, communicationType and
            // crcIndex. Anything else, including null, emits code 7 (DeviceNotFound). A valid
            // reply starts readAll on a new worker, registered in runningThread so that cancel can
            // interrupt it.
            var result = MyResult({ result ->
                if (result == null || (result as? Map<*,*>)?.get("startIndex") !is Int || (result as? Map<*,*>)?.get("communicationType") !is Int || (result as? Map<*,*>)?.get("crcIndex") !is Int ) {
                    activity?.runOnUiThread{
                        nfcLoggerStreamHandler.eventSink?.success("Unknown device")
                        response(DeviceNotFound())
                    }
                } else {
                    activity?.runOnUiThread{
                        nfcLoggerStreamHandler.eventSink?.success("examplecorp Device found")
                    }
                    val thread = Thread {
                        val resultMap = result as Map<*, *>
                        readAll(nfcV, resultMap["communicationType"] as Int, resultMap["startIndex"] as Int, resultMap["crcIndex"] as Int)
                    }
                    runningThread.add(thread)
                    thread.start()
                }
            })
            // Flutter requires method channel calls to be made on the main thread, hence the post.
            // The reply arrives asynchronously, after doTasks has returned.
            activity?.runOnUiThread{
                channel.invokeMethod("isEvnevexDevice", map, result)
            }
            // taskList is cleared as soon as the query is posted, before Dart replies. readAll
            // depends only on the values in the reply.
            taskList = null
        } catch (e: Exception) {
            if (e is InterruptedException) {
                return
            }
            response(e)
        }
    }

    /**
     * Computes a bitwise CRC over data[startIndex until crcIndex], starting from 0xA55A. Each data
     * bit, most significant first, is shifted into the low end of the register, and 0xC599 is
     * xored in whenever the bit shifted out of position 15 was set. An empty range returns the
     * start value, so startIndex equal to crcIndex gives 0xA55A. Bits above 15 never feed back
     * into lower ones, so masking once at return is enough.
     */
    private fun crc16(data: ByteArray, startIndex: Int, crcIndex: Int): Int {
        var crc = 0xA55A
        var c = 0
        val length = data.size
        for (index in 0 until length) {
            var byte = data[index]
            if (c >= startIndex) {
                if (c >= crcIndex) {
                    return crc and 0xFFFF
                }
                for (i in 0..7) {
                    val bit = crc and 0x8000 != 0
                    crc = crc shl 1
                    if (byte.toInt() and 0x80 != 0) crc = crc or 1
                    // times(2) gives an Int and toByte keeps its low eight bits, so this shifts
                    // the data byte left by one and drops its top bit.
                    byte = byte.times(2).toByte()
                    if (bit) crc = crc xor 0xC599
                }
            }
            c++
        }
        return crc and 0xFFFF
    }

    /**
     * The register starts at 0 and reads data bits most significant first. 0xC599 is xored in
     * whenever bit 15 of the register differs from the incoming data bit. An empty range, such as
     * startIndex equal to crcIndex, returns 0. A negative startIndex simply starts at the first
     * byte, which matters because the caller passes startIndex - 2.
     */
    private fun crcOld16(data: ByteArray, startIndex: Int, crcIndex: Int): Int {
        var crc = 0x0
        var c = 0
        for (byte in data) {
            if (c >= startIndex) {
                if (c >= crcIndex)
                    return crc and 0xFFFF
                for (i in 0..7) {
                    val bit = (byte.toInt() shr (7-i)) and 1 == 1
                    val c15 = crc shr 15 and 1 == 1
                    crc = crc shl 1
                    if (c15.xor(bit)) {
                        crc = crc xor 0xC599
                    }
                }
            }
            c++
        }
        return crc and 0xFFFF
    }

    /**
     * Builds a single-block write: the leading byte 2, the command code from NFCCommand, the block
     * index and exactly four data bytes. Data shorter than four bytes throws
     * ArrayIndexOutOfBoundsException before anything is sent. isWrite lets a bare success reply
     * count.
     */
    private fun writeBlock(tag: NfcV, blockIndex: Byte, data: ByteArray): ByteArray? {
        var cmd = byteArrayOf(2,
            NFCCommand.SINGLEWRITE.value, blockIndex,
            data[0], data[1], data[2], data[3])

        return doOperation(tag, cmd, true)
    }

    /**
     * blockCount is sent minus one, so 32 goes out as 31 and 5 as 4.
     */
    private fun readMultipleBlock(tag: NfcV, blockIndex: Byte, blockCount: Byte): ByteArray? {
        var cmd = byteArrayOf(2,
            NFCCommand.MULTIREAD.value, blockIndex,
            (blockCount -1).toByte())

        return doOperation(tag, cmd, false)
    }

    /**
     * A three-byte single-block read. doOperation treats replies of four bytes or fewer as
     * failures, so every array returned here has an index 4.
     */
    private fun readBlock(tag: NfcV, blockIndex: Byte) : ByteArray? {
        var cmd = byteArrayOf(2,
            NFCCommand.SINGLEREAD.value, blockIndex)

        return doOperation(tag, cmd, false)
    }

    /**
     * Synchronized on the plugin instance, so workers never interleave transceive calls. A reply
     * whose first byte is 0 is a success; for reads it must also be longer than four bytes, or
     * null is returned. A nonzero first byte with 0x11 or 0x14 in the second byte returns null so
     * that callers retry; any other value throws AccessException (code 5). Empty replies and other
     * exceptions, such as a lost tag, also return null, which the retry loops turn into
     * TimeoutException.
     */
    @Synchronized
    private fun doOperation(tag: NfcV, cmd: ByteArray, isWrite : Boolean) : ByteArray? {
        try {
            var internal = getActualTag(tag)
            val result = internal.transceive(cmd)

            if (result.isNotEmpty()) {
                if (result!!.first() == 0x00.toByte()){
                    if ((result.size <= 4) && !isWrite) {
                        return null
                    }
                    return result
                } else {
                    // A one-byte error reply makes result[1] throw, and the catch below turns that
                    // into null as well.
                    if (result[1] == 0x11.toByte() || result[1] == 0x14.toByte()) {
                        return null
                    } else {
                        throw AccessException()
                    }
                }
            } else {
                return null
            }
        } catch (e : Exception) {
            // Only AccessException and InterruptedException propagate; every other exception
            // becomes a null result.
            if (e is AccessException || e is InterruptedException) {
                throw e
            }
        }
        return null
    }

    /**
     * Forwards the four known adapter states to the status stream and drops any other code.
     */
    private fun stateHandler(code: Int) {
        activity?.runOnUiThread{
            when (code) {
                NfcAdapter.STATE_TURNING_OFF -> statusStreamHandler.eventSink?.success(NfcAdapter.STATE_TURNING_OFF)
                NfcAdapter.STATE_ON -> statusStreamHandler.eventSink?.success(NfcAdapter.STATE_ON)
                NfcAdapter.STATE_TURNING_ON -> statusStreamHandler.eventSink?.success(NfcAdapter.STATE_TURNING_ON)
                NfcAdapter.STATE_OFF -> statusStreamHandler.eventSink?.success(NfcAdapter.STATE_OFF)
            }
        }
    }

    /**
     * Maps an exception to the integer sent on the response stream: 2 for IllegalState; 3 for
     * IllegalArgument or anything unlisted; 4 for a timeout or lost tag; 5 for access denied; 6
     * for a wrong product name; 7 for an unknown device; 8 for a CRC mismatch. Together with -1 on
     * connect and 0 or 1 from the helpers, these are all the values the response stream carries.
     * The log lines use the "read - " prefix for codes 3, 4 and 5, whichever operation failed.
     */
    private fun response(exception: Exception) {
        activity?.runOnUiThread{
            val code = when {
                exception is IllegalStateException -> {
                    2
                }
                exception is IllegalArgumentException -> {
                    3
                }
                exception is TimeoutException || exception is TagLostException -> {
                    4
                }
                exception is AccessException -> {
                    5
                }
                exception is DeviceNameException -> {
                    6
                }
                exception is DeviceNotFound -> {
                    7
                }
                exception is CrcMismatch -> {
                    8
                }
                else -> {
                    3
                }
            }
            responseStreamHandler.eventSink?.success(code)
            if (code == 4){
                nfcLoggerStreamHandler.eventSink?.success("read - Lost Connection")
            } else if (code == 3){
                nfcLoggerStreamHandler.eventSink?.success("read - App Bug")
            } else if (code == 5){
                nfcLoggerStreamHandler.eventSink?.success("read - Access Denied")
            }
        }
    }

    /**
     * Reports every activity result as handled without inspecting it, including the settings
     * screen opened by askForNFC.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return true
    }

    /**
     * Initialized with the instance, before onAttachedToEngine registers it. A missing state extra
     * is read as STATE_OFF.
     */
    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                NfcAdapter.ACTION_ADAPTER_STATE_CHANGED -> {
                    stateHandler(intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF))
                }
            }
        }
    }
}
