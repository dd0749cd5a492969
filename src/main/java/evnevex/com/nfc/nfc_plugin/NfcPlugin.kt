/*
 * Connects Flutter to Android NFC‑V tags: Dart method calls install a single pending task, reader
 * mode reports detected tags, and a worker thread connects to the tag, reads its product name and
 * version, and hands the task to the NFC workflow. Four event channels carry adapter state,
 * device, response and log events back to Dart. lastTag, recentConnectedTag, taskList and the
 * closed flag are shared by the reader callback, the method handler and worker threads. startScan
 * must enable reader mode before tags can arrive; a task then either starts at once on the last
 * seen tag or waits for the next detection. Scan tasks first ask Dart through "isEvnevexDevice",
 * and resultHandler continues the scan with a device answer.
 */
package evnevex.com.nfc.nfc_plugin

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.tech.NfcV
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList

class NfcPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {
    companion object {
        /**
         * Companion vars are shared by every plugin instance and can be changed at runtime.
         */
        var maximumRetry = 3
        var ackRetry = 5
    }

    private lateinit var channel: MethodChannel
    /**
     * Set to false only in onAttachedToEngine, when the device has no default NFC adapter.
     */
    private var supported: Boolean = true
    private var adapter: NfcAdapter? = null
    private var activity: Activity? = null
    /**
     * Most recent tag delivered by reader mode; cleared whenever connecting it fails, so a failed
     * tag is not reused for the next task.
     */
    private var lastTag: NfcV? = null
    /**
     * The NfcV object whose connection is currently held open; connectNewTag closes it before
     * connecting any other object.
     */
    private var recentConnectedTag: NfcV? = null
    /**
     * Holds at most one task; cancel and the exception paths set it back to null.
     */
    private var taskList: EvnevexNFCTask? = null
    /**
     * True once a connected tag has been handed to a worker thread; the reader callback starts
     * work only while it is false, so a repeated detection does not start a second run.
     */
    private var closed = false
    private var handler: Handler? = null
    private var mPendingIntent: PendingIntent? = null
    private var statusStreamHandler = StreamHandler()
    private var deviceStreamHandler = StreamHandler()
    private var responseStreamHandler = StreamHandler()
    private var nfcLoggerStreamHandler = StreamHandler()
    /**
     * Property initializers run in declaration order, so the stream handlers above must exist
     * before helper and nfcWorkflow are built from them.
     */
    private val helper = PluginHelper(responseStreamHandler, nfcLoggerStreamHandler, NfcPluginHelperClosure(this))
    private val nfcWorkflow = NFCWorkflowEEPROM(NfcPluginNfcWorkflowClosure(this), deviceStreamHandler, helper)

    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                NfcAdapter.ACTION_ADAPTER_STATE_CHANGED -> {
                    // A broadcast without the state extra is treated as STATE_OFF.
                    val state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF)
                    stateHandler(state)
                }
            }
        }
    }

    /**
     * Copy‑on‑write because workers are added from the reader callback and worker threads while
     * cancel may be iterating the list.
     */
    private var runningThread: MutableList<Thread> = CopyOnWriteArrayList()

    private val EVENT_CHANNEL = "exampledev.flutter.plugins.nfc_plugin.statusListener"
    private val DEVICE_EVENT_CHANNEL = "exampledev.flutter.plugins.nfc_plugin.deviceListener"
    private val RESPONSE_EVENT_CHANNEL = "exampledev.flutter.plugins.nfc_plugin.responseListener"
    private val NFCLOGGER_EVENT_CHANNEL = "exampledev.flutter.plugins.nfc_plugin.nfcLogger"

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "nfc_plugin")
        channel.setMethodCallHandler(this)
        handler = Handler(Looper.getMainLooper())
        adapter = NfcAdapter.getDefaultAdapter(binding.applicationContext)
        // With no adapter the safe calls below make scanning and settings requests do nothing.
        if (adapter == null) {
            supported = false
        }

        EventChannel(binding.binaryMessenger, EVENT_CHANNEL).setStreamHandler(statusStreamHandler)
        EventChannel(binding.binaryMessenger, DEVICE_EVENT_CHANNEL).setStreamHandler(deviceStreamHandler)
        EventChannel(binding.binaryMessenger, RESPONSE_EVENT_CHANNEL).setStreamHandler(responseStreamHandler)
        EventChannel(binding.binaryMessenger, NFCLOGGER_EVENT_CHANNEL).setStreamHandler(nfcLoggerStreamHandler)

        val filter = IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
        // The same receiver is also registered on the activity in onAttachedToActivity.
        binding.applicationContext.registerReceiver(mReceiver, filter)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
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
                startScan()
                result.success(null)
            }
            "cancel" -> {
                // cancel drops the task and resets closed, then reader mode is re‑enabled so later
                // detections only record lastTag until a new task arrives.
                cancel()
                startScan()
                helper.log("User force stop communication", DebugLevel.MEDIUM, SystemTask.instance)
                result.success(null)
            }
            "find" -> {
                try {
                    executeTaskOnMethodCall(ScanTask())
                } catch (ex: Exception) {
                    return result.error(call.method, ex.message, null)
                }
                result.success(null)
            }
            "read" -> {
                try {
                    // A missing "task" argument runs nothing but still reports success; a
                    // malformed one throws and is returned as an error named after the method.
                    var task = call.argument<Map<String, Any>>("task")?.let { ReadTask.fromJson(it) }
                    task?.let {
                        executeTaskOnMethodCall(it)
                    }
                } catch (ex: Exception) {
                    return result.error(call.method, ex.message, null)
                }
                result.success(null)
            }
            "write" -> {
                try {
                    var task = call.argument<Map<String, Any>>("task")?.let { WriteTask.fromJson(it) }
                    task?.let {
                        executeTaskOnMethodCall(it)
                    }
                } catch (ex: Exception) {
                    return result.error(call.method, ex.message, null)
                }
                result.success(null)
            }
            "reset" -> {
                try {
                    var task = call.argument<Map<String, Any>>("task")?.let { ResetTask.fromJson(it) }
                    task?.let {
                        executeTaskOnMethodCall(it)
                    }
                } catch (ex: Exception) {
                    return result.error(call.method, ex.message, null)
                }
                result.success(null)
            }
            "testCrc" -> {
                var crcMap = mapOf<String, Any>()
                try {
                    // If "data" is missing or a checksum throws, the empty map is returned instead
                    // of an error.
                    crcMap = testCrc(call.argument<ByteArray>("data")!!)
                } catch (ex: Exception) {
                }
                result.success(crcMap)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Replaces any running work with the given task; if a tag is already in range it is connected
     * and processed now, otherwise the task waits for the reader callback.
     */
    private fun executeTaskOnMethodCall(task: EvnevexNFCTask) {
        cancel()
        // Blocks the calling thread for 100 ms after interrupting the previous workers and before
        // the new task is installed.
        Thread.sleep(100)
        taskList = task
        if (lastTag != null) {
            closed = false
            try {
                val tagConnected = connectNewTag(lastTag!!, task)
                if (!tagConnected) {
                    throw Exception("Connection Failed")
                }
                // closed is set before the worker starts so a detection arriving meanwhile does
                // not start a second run.
                closed = true
                helper.foundTag("Already in range", task)
                val thread = Thread {
                    doTasks(lastTag!!)
                }
                runningThread.add(thread)
                thread.start()
            } catch (ex: Exception) {
                // Leaving closed false lets the next reader detection retry the task.
                closed = false
            }
        } else {
            closed = false
        }
    }

    // On API levels above 31 the cached tag object is reused when its UID matches the given tag.
    fun getActualTag(tag: NfcV, task: EvnevexNFCTask, connect: Boolean): NfcV {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
            if (lastTag != null) {
                // UIDs are compared byte by byte: a length or byte difference connects and returns
                // the new object, e.g. [1,2,3] vs [1,2,4] differs at index 2; equal UIDs reconnect
                // the cached object.
                if (tag.tag.id.size == lastTag!!.tag.id.size) {
                    for (i in tag.tag.id.indices) {
                        if (tag.tag.id[i] != lastTag!!.tag.id[i]) {
                            connectNewTag(tag, task)
                            return tag
                        }
                    }
                    connectNewTag(lastTag!!, task)
                    return lastTag!!
                } else {
                    connectNewTag(tag, task)
                    return tag
                }
            } else {
                connectNewTag(tag, task)
                return tag
            }
        } else {
            connectNewTag(tag, task)
            return tag
        }
    }

    /**
     * Interrupts every live worker, forgets them, and clears the task and closed flag; the held
     * tag connection stays open.
     */
    private fun cancel() {
        for (thread in runningThread) {
            if (thread.isAlive) {
                try {
                    thread.interrupt()
                } catch (ex: Exception) {
                }
            }
        }
        runningThread.clear()
        closed = false
        taskList = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        try {
            channel.setMethodCallHandler(null)
            // Errors from unregistering, such as a receiver that is not registered, are ignored.
            binding.applicationContext.unregisterReceiver(mReceiver)
        } catch (ex: Exception) {

        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
        // Single‑top immutable PendingIntent targeting the current activity class.
        mPendingIntent = PendingIntent.getActivity(
                activity, 0, Intent(activity, binding.activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE)
        val filter = IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
        binding.activity.registerReceiver(mReceiver, filter)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // Configuration changes reuse the ordinary detach and attach paths.
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        try {
            // If unregistering throws, activity is left set.
            activity?.unregisterReceiver(mReceiver)
            activity = null
        } catch (ex: Exception) {

        }
    }

    private fun testCrc(byteData: ByteArray): Map<String, Any> {
        val crc16Old = helper.crcOld16(byteData, 0, byteData.size)
        val crc16BPC = helper.crc16(byteData, 0, byteData.size)
        // The signed Int checksum is widened to its unsigned value, e.g. -1 becomes 4294967295.
        val crc32MPGE = helper.crc32MPEG(byteData, 0, byteData.size).toLong() and 0xffffffffL
        return mapOf("oldCrc16" to crc16Old, "crc16" to crc16BPC, "crc32" to crc32MPGE)
    }

    private fun isNFCEnabled(r: MethodChannel.Result) {
        if (adapter != null) {
            r.success(adapter?.isEnabled)
            helper.log("NFC enabled", DebugLevel.MEDIUM, SystemTask.instance)
        } else {
            r.success(false)
            helper.log("NFC disabled", DebugLevel.MEDIUM, SystemTask.instance)
        }
    }

    private fun askForNFC(r: MethodChannel.Result) {
        // Only an existing but disabled adapter opens the settings screen; the result is sent at
        // once, not after the user returns.
        if (adapter?.isEnabled == false) {
            val intent = Intent(Settings.ACTION_NFC_SETTINGS)
            activity?.startActivityForResult(intent, 1)
        }
        r.success(null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns true for every request code, so every activity result is reported as handled.
        return true
    }


    private fun startScan() {
        try {
            // Disabling first means each call replaces the previous reader callback instead of
            // stacking one; only NFC‑V tags are requested.
            adapter?.disableReaderMode(activity)
            adapter?.enableReaderMode(activity, { it ->
                val nfcV: NfcV = NfcV.get(it)
                lastTag = nfcV
                // The task is read once so the null check and the connect use the same value even
                // if another thread replaces taskList.
                val currentTask = taskList
                if (currentTask != null) {
                    helper.log("Detect Tag", DebugLevel.HIGH, currentTask)
                } else {
                    helper.log("Detect Tag", DebugLevel.HIGH, SystemTask.instance)
                }
                // Without a pending task, or while a run owns the tag, the detection only updates
                // lastTag for a later executeTaskOnMethodCall.
                if (!closed && currentTask != null) {
                    try {
                        val tagConnected = connectNewTag(nfcV, currentTask)
                        if (!tagConnected) {
                            throw Exception("Connection Failed")
                        }
                        closed = true
                        helper.foundTag(null, currentTask)
                        val thread = Thread {
                            doTasks(nfcV)
                        }
                        runningThread.add(thread)
                        thread.start()
                    } catch (ex: Exception) {
                    }
                }
            }, NfcAdapter.FLAG_READER_NFC_V, null)
        } catch (ex: Exception) {
        }
    }

    /**
     * Validates the Dart answer as a map, parses it into NFCMemoryInformation, checks the tag
     * version, then runs the scan on a worker with ScanTaskExtended; every failure goes to
     * handleException and clears the task, and the return is always null.
     */
    fun resultHandler(tag: NfcV, version: NFCMemoryVersion, name: String, answer: Any?, task: ScanTask): Any? {
        try {
            if (answer == null)
                throw NfcEvnevexError(NfcEvnevexErrorType.DeviceUnknown)
            if (answer !is Map<*, *>)
                throw NfcEvnevexError(NfcEvnevexErrorType.DeviceUnknown)
            val nfcInfo: NFCMemoryInformation = try {
                @Suppress("UNCHECKED_CAST")
                NFCMemoryInformation.fromJson(answer as Map<String, Any>)
            } catch (ex: Exception) {
                // Parse failures are reported as DeviceUnknown with the parser message attached
                // for logging.
                throw NfcEvnevexError(NfcEvnevexErrorType.DeviceUnknown, null, LogDevMessages("JSON ERROR: ${ex.message}", DebugLevel.HIGH, DataLogType.ErrorMessage))
            }
            helper.log("evnevex Device found", DebugLevel.LOW, task)
            returnIfVersionIsNotSupported(nfcInfo, version, task)
            val thread = Thread {
                try {
                    nfcWorkflow.runNFCTask(tag, task, ScanTaskExtended(name, nfcInfo))
                } catch (ex: Exception) {
                    nfcWorkflow.handleException(ex, task, NfcPluginResultHandlerThreadClosure(this))
                    taskList = null
                }
            }
            runningThread.add(thread)
            thread.start()
        } catch (ex: Exception) {
            nfcWorkflow.handleException(ex, task, NfcPluginResultHandlerClosure(this))
            taskList = null
        }
        return null
    }

    private fun returnIfProductNameIsNotEqual(name: String, expected: String, nfcInfo: NFCMemoryInformation, task: EvnevexNFCTask) {
        // Throws ProductNotSimilar when checkProductName rejects the pair; the expected name comes
        // first.
        if (!nfcInfo.checkProductName(expected, name)) {
            throw NfcEvnevexError(NfcEvnevexErrorType.ProductNotSimilar, null, LogDevMessages("ProductName\n$expected\n$name)", DebugLevel.LOW, DataLogType.ErrorMessage))
        } else {
            helper.log("ProductName match", DebugLevel.HIGH, task, DataLogType.Message)
        }
    }

    private fun returnIfVersionIsNotSupported(nfcInfo: NFCMemoryInformation, actual: NFCMemoryVersion, task: EvnevexNFCTask) {
        // The check is skipped entirely when the memory information carries no features or no
        // version.
        if (nfcInfo.features?.version != null) {
            if (!nfcInfo.features?.version!!.isVersionSupported(actual)) {
                throw NfcEvnevexError(NfcEvnevexErrorType.VersionMismatch, null, LogDevMessages("NFC Version Mismatch\n${nfcInfo.features?.version}\n$actual", DebugLevel.LOW, DataLogType.ErrorMessage))
            } else {
                helper.log("NFC Version match", DebugLevel.HIGH, task, DataLogType.Message)
            }
        }
    }

    /**
     * Runs on a worker thread; errors are reported against the current task, or against SystemTask
     * when taskList was already cleared.
     */
    private fun doTasks(tag: NfcV) {
        try {
            taskList?.let {
                executeTask(tag, it)
            }
        } catch (ex: Exception) {
            taskList?.let {
                nfcWorkflow.handleException(ex, it, NfcPluginDoTasksClosure(this))
            } ?: nfcWorkflow.handleException(ex, SystemTask.instance, NfcPluginDoTasksSystemTaskClosure(this))
            taskList = null
        }
    }

    private fun executeTask(tag: NfcV, task: EvnevexNFCTask) {
        // Product name is read before the version, and both must succeed before any task‑specific
        // work.
        val tempData = nfcWorkflow.readProductName(tag, task)
        val versionData = nfcWorkflow.readNFCVersion(tag, task)
        // Drops the first 2 and last 3 bytes, e.g. a 20‑byte read keeps indices 2 through 16 (15
        // bytes); fewer than 5 bytes throws.
        val nameSub = tempData.copyOfRange(2, tempData.size - 3)
        val name = helper.prettyString(String(nameSub))
        // Bytes 3 and 4 of the version read become the two NFCMemoryVersion arguments, so that
        // read needs at least 5 bytes.
        val version = NFCMemoryVersion(versionData[3].toInt(), versionData[4].toInt())
        when (task) {
            is ScanTask -> {
                val json = HashMap<String, Any>()
                json["name"] = name
                val myResult = MyResult(tag, version, name, task, NfcPluginExecuteTaskMyResultClosure(this))
                // invokeMethod runs on the UI thread, and Dart's reply goes to MyResult; a null
                // activity sends nothing.
                activity?.runOnUiThread { channel.invokeMethod("isEvnevexDevice", json, myResult) }
            }

            is EvnevexNFCTaskProductInfo -> {
                // Name and version mismatches throw before any worker starts, so they surface
                // through doTasks.
                returnIfProductNameIsNotEqual(name, task.productName, task.memoryInfo, task)
                returnIfVersionIsNotSupported(task.memoryInfo, version, task)
                val thread = Thread {
                    try {
                        nfcWorkflow.runNFCTask(tag, task, task)
                    } catch (ex: Exception) {
                        nfcWorkflow.handleException(ex, task, NfcPluginExecuteTaskThreadClosure(this))
                        taskList = null
                    }
                }
                runningThread.add(thread)
                thread.start()
            }

            else -> {
                // Any other task type fails with OpUkn.
                throw NfcEvnevexError(NfcEvnevexErrorType.OpUkn)
            }
        }
    }

    /**
     * Closes the held connection after a task ends; closed and taskList are left as they are.
     */
    fun finishTask(task: EvnevexNFCTask) {
        try {
            recentConnectedTag?.close()
            recentConnectedTag = null
            helper.log("Drop tag connection (END Task)", DebugLevel.HIGH, task, DataLogType.WarningMessage)
        } catch (ex: Exception) {
            helper.log("Drop tag connection failed (END Task)", DebugLevel.HIGH, task, DataLogType.WarningMessage)
        }
    }

    private fun connectNewTag(tag: NfcV, task: EvnevexNFCTask): Boolean {
        // Identity, not UID, decides reuse: only the very same object is reconnected in place.
        if (tag === recentConnectedTag) {
            try {
                if (!tag.isConnected) {
                    tag.connect()
                    helper.log("Tag reconnected", DebugLevel.HIGH, task, DataLogType.Message)
                }
                return true
            } catch (ex: Exception) {
                helper.log("Tag reconnection failed", DebugLevel.HIGH, task, DataLogType.WarningMessage)
                recentConnectedTag = null
                lastTag = null
            }
            return false
        }
        try {
            // The previously held object is closed before connecting a different one; a close
            // failure is logged and connecting continues.
            recentConnectedTag?.close()
            recentConnectedTag = null
            helper.log("Drop tag connection (Object outdated)", DebugLevel.HIGH, task, DataLogType.Message)
        } catch (ex: Exception) {
            helper.log("Drop tag connection failed (Object outdated)", DebugLevel.HIGH, task, DataLogType.WarningMessage)
        }
        try {
            tag.connect()
            recentConnectedTag = tag
            helper.log("Tag connected (New instance)", DebugLevel.HIGH, task, DataLogType.Message)
            return true
        } catch (ex: Exception) {
            helper.log("Tag connected failed (New instance)", DebugLevel.HIGH, task, DataLogType.WarningMessage)
            // Clearing lastTag keeps executeTaskOnMethodCall from reusing a tag that just failed
            // to connect.
            lastTag = null
            return false
        }
    }

    private fun stateHandler(code: Int) {
        // Events are posted on the UI thread and dropped when no activity is attached; codes other
        // than the four adapter states are ignored.
        activity?.runOnUiThread {
            when (code) {
                NfcAdapter.STATE_ON -> {
                    statusStreamHandler.eventSink?.success(NfcAdapter.STATE_ON)
                }
                NfcAdapter.STATE_OFF -> {
                    statusStreamHandler.eventSink?.success(NfcAdapter.STATE_OFF)
                }
                NfcAdapter.STATE_TURNING_ON -> {
                    statusStreamHandler.eventSink?.success(NfcAdapter.STATE_TURNING_ON)
                }
                NfcAdapter.STATE_TURNING_OFF -> {
                    statusStreamHandler.eventSink?.success(NfcAdapter.STATE_TURNING_OFF)
                }
            }
        }
    }

    fun getActualActivity(): Activity? {
        return activity
    }
}
