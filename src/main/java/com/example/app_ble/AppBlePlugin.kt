/*
 * Bridges a Flutter app to Android Bluetooth Low Energy: Dart calls arrive on one method channel,
 * and five event channels push scan results, adapter and scan/advertise state, device state,
 * characteristic data and raw error codes back to Dart. Each open GATT session is stored in
 * connectedDevices under the address string Dart passed in, and the per-device helpers look it up
 * there. Those helpers throw when the address is unknown, and onMethodCall turns the failure into
 * a false, null or error reply. getStatus refreshes the scanner and advertiser references whenever
 * the adapter is on, so a status check with Bluetooth enabled must happen before startScan or
 * startAdvertising can work. The status check runs on a getStatus call, on each adapter or
 * location broadcast, and after a permission request.
 */
package com.example.app_ble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.ParcelUuid
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.WindowManager

import androidx.core.content.ContextCompat

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener

import java.util.UUID

/**
 * Holds all plugin state in one instance: the engine context, the current activity, and the
 * Bluetooth manager, adapter, scanner and advertiser references. It also keeps the active scan and
 * advertise callbacks and the map of open GATT sessions.
 */
class AppBlePlugin : FlutterPlugin, MethodCallHandler, ActivityAware, RequestPermissionsResultListener {

    private lateinit var channel: MethodChannel
    private val scanResultStream = DefaultStreamHandler()
    /**
     * Adapter-state sink, built with a reference back to this plugin. Besides "state" events it
     * carries the "isScanning" and "isAdvertising" maps sent from onMethodCall and scannerFailed.
     */
    private val bleAdapterStream = BluetoothAdapterStream(AppBlePluginBleAdapterStreamClosure(this))
    private val deviceStatusStream = DefaultStreamHandler()
    private val dataCharStream = DefaultStreamHandler()
    /**
     * Receives bare integer error codes from advertisingFailed and scannerFailed, not maps.
     */
    private val bleAdapterBugStream = DefaultStreamHandler()

    /**
     * These channel names must match the strings used on the Dart side, or the streams and calls
     * never connect.
     */
    private val SCAN_RESULT_CHANNEL = "scanResultEventChannel"
    private val BLE_ADAPTER_STREAM_CHANNEL = "bleAdapterEventChannel"
    private val BLE_ADAPTER_BUG_STREAM_CHANNEL = "bleAdapterBugEventChannel"
    private val DEVICE_STATE_STREAM_CHANNEL = "deviceStateEventChannel"
    private val METHOD_CHANNEL = "app_ble_MethodChannel"
    private val DATA_CHAR_STREAM_CHANNEL = "dataCharStreamChannel"
    private var activity: Activity? = null

    /**
     * Gates every Log and print call in this class; only this initializer assigns it.
     */
    private var printDebug = false
    /**
     * Descriptor UUID looked up on a characteristic in setNotificationCharacteristics. Writing the
     * enable or disable notification value to that descriptor switches updates on the remote
     * device.
     */
    private val CCCD_ID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    /**
     * Non-null from a successful enable in setWakeLock until a disable or engine detach clears it.
     * A lock released by its timeout keeps this field set.
     */
    private var weConWakeLock: PowerManager.WakeLock? = null


    /**
     * Keyed by the address string from Dart, holding one entry per address: connectPeripheral
     * replaces an entry and disconnectPeripheral removes it. Helpers use !! on lookups, so an
     * unknown address throws a NullPointerException that the dispatcher turns into a failure
     * reply.
     */
    private var connectedDevices: MutableMap<String, MyGattClass> = HashMap()

    private var bleManager: BluetoothManager? = null
    private var bleAdapter: BluetoothAdapter? = null
    /**
     * Only getStatus assigns this and bleScanner: it sets them while the adapter is enabled and
     * nulls them otherwise. Until then, starting a scan or advertising throws.
     */
    private var bleAdvertiser: BluetoothLeAdvertiser? = null
    private var bleScanner: BluetoothLeScanner? = null

    /**
     * A non-null callback is what isAdvertising and isScanning report as active. getStatus clears
     * both when the adapter is off.
     */
    private var myAdvertisingCallBack: MyAdvertisingCallback? = null
    private var myScanCallback: MyScanCallback? = null

    /**
     * Set in onAttachedToEngine from the application context; the permission checks read it, so no
     * method call can come before engine attach.
     */
    private lateinit var context: Context


    /**
     * Fires on adapter state changes and, below API 31, on location provider changes. It
     * recomputes the status, which also refreshes the scanner and advertiser references, and
     * pushes it as a "state" event.
     */
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val i = getStatus()

            bleAdapterStream.eventSink?.success(mapOf("type" to "state", "state" to i))
        }
    }

    /**
     * Channels and handlers are registered before the Bluetooth setup. If the manager cast or
     * receiver registration throws, the error is swallowed and bleManager or bleAdapter stay null,
     * so later !! uses throw and getStatus returns 3.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, METHOD_CHANNEL)
        channel.setMethodCallHandler(this)
        val scanResultChannel = EventChannel(flutterPluginBinding.binaryMessenger, SCAN_RESULT_CHANNEL)
        scanResultChannel.setStreamHandler(scanResultStream)
        val bleAdapterStateChannel = EventChannel(flutterPluginBinding.binaryMessenger, BLE_ADAPTER_STREAM_CHANNEL)
        bleAdapterStateChannel.setStreamHandler(bleAdapterStream)
        val deviceStateChannel = EventChannel(flutterPluginBinding.binaryMessenger, DEVICE_STATE_STREAM_CHANNEL)
        deviceStateChannel.setStreamHandler(deviceStatusStream)
        val dataCharChannel = EventChannel(flutterPluginBinding.binaryMessenger, DATA_CHAR_STREAM_CHANNEL)
        dataCharChannel.setStreamHandler(dataCharStream)
        val bleAdapterBugChannel = EventChannel(flutterPluginBinding.binaryMessenger, BLE_ADAPTER_BUG_STREAM_CHANNEL)
        bleAdapterBugChannel.setStreamHandler(bleAdapterBugStream)
        context = flutterPluginBinding.applicationContext
        try {
            bleManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            bleAdapter = bleManager!!.adapter
            var filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            context.registerReceiver(mReceiver, filter)
            // Location changes are only listened to below API 31, matching getStatus, which only
            // reports the location-off status there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                filter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
                context.registerReceiver(mReceiver, filter)
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Every branch replies through result. Most failures reply success(false) or success(null)
     * instead of an error, so Dart has to read the value. getMtu and requestMtu are the exceptions
     * and reply with result.error.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "setWakeLock" -> {
                try {
                    // Arguments that are not a map leave the lock untouched and reply false. A
                    // missing or non-Boolean "enable" also replies false. Enabling twice, or
                    // disabling with no lock, throws into the catch and replies false.
                    if (call.arguments is Map<*, *>) {
                        val m = call.arguments as Map<*, *>
                        val enable: Boolean = m["enable"] as? Boolean ?: return result.success(false)
                        // Needs an attached activity; with none, the !! throws and the reply is
                        // false.
                        val powerManager: PowerManager = activity!!.getSystemService(Context.POWER_SERVICE) as PowerManager
                        if (weConWakeLock == null) {
                            if (enable) {
                                weConWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "weCon::wakeLock")
                                // Timeout is 15 × 60 × 1000 = 900000 ms, after which the system
                                // releases the lock on its own. The screen-on flag is added on the
                                // window separately.
                                weConWakeLock?.acquire(15 * 60 * 1000L /*15 minutes*/)
                                activity!!.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                            } else {
                                throw Exception("WakeLock is already inactive")
                            }
                        } else {
                            if (enable) {
                                throw Exception("WakeLock is already active")
                            } else {
                                // The isHeld check covers a lock already released by its timeout,
                                // since releasing an unheld lock would throw.
                                if (weConWakeLock!!.isHeld) weConWakeLock!!.release()
                                activity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                                weConWakeLock = null
                            }
                        }
                    }
                    // Reached only when no exception occurred, so the reply is true for a map
                    // argument and false otherwise.
                    result.success(call.arguments is Map<*, *>)
                } catch (e: Exception) {
                    result.success(false)
                }
            }

            "isScanning" -> {
                result.success(this.myScanCallback != null)
            }

            "writeChar" -> {
                // A null result means checkPermission has already replied false, so the branch
                // just returns.
                val m = checkPermission(call.method, result, call.arguments) ?: return
                val id = m["id"]
                val uuidChar = m["uuidChar"]
                val uuidService = m["uuidService"]
                val dataRaw = m["data"]
                val writeTypeInt = m["writeType"]
                // Each list element must be an Int, and toByte keeps the low 8 bits: 255 becomes
                // -1 and 256 becomes 0. A non-Int element replies false and returns from
                // onMethodCall. Data that is not a list becomes null and falls through to the
                // missing-args reply.
                val data: ByteArray? = if (dataRaw is ArrayList<*>) {
                    ByteArray(dataRaw.size) { index -> (dataRaw[index] as? Int)?.toByte() ?: run { if (printDebug) { Log.e("Failed to write Characteristics", "Something went wrong", null) }; result.success(false); return }
                    }
                } else {
                    null
                }
                if (id is String && uuidChar is String && uuidService is String && data is ByteArray && writeTypeInt is Int) {
                    // Dart sends 0 for a write with response and 1 for no response; any other
                    // number falls back to the default write type.
                    val writeType: Int = when (writeTypeInt) {
                        0 -> BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        1 -> BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                        else -> BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    }
                    try {
                        // The reply says whether the write was accepted for sending, not whether
                        // the remote device confirmed it.
                        val res = this.writeCharacteristics(id, uuidChar, uuidService, data, writeType)
                        result.success(res)
                    } catch (e: Exception) {
                        if (printDebug) {
                            Log.e("Failed to write Characteristics", "Something went wrong", e)
                        }
                        result.success(false)
                    }
                } else {
                    if (printDebug) {
                        Log.e("Missing args", "Missing args", null)
                    }
                    result.success(false)
                }
            }

            "askEnableBluetooth" -> {
                try {
                    // The reply is null whether or not the request could be shown.
                    this.askEnableBluetooth()
                    result.success(null)
                } catch (e: Exception) {
                    result.success(null)
                }
                return
            }

            "askForPermissions" -> {
                try {
                    this.askBluetoothPermissions()
                    result.success(null)
                } catch (e: Exception) {
                    result.success(null)
                }
            }

            "getMtu" -> {
                // Unlike the other device calls, a failure here is reported through result.error,
                // so Dart sees an exception rather than false.
                val m = checkPermission(call.method, result, call.arguments) ?: return
                val id = m["id"]
                if (id is String) {
                    try {
                        val res = this.getMtu(id)
                        result.success(res)
                    } catch (e: Exception) {
                        result.error("Failed to get MTU", "Something went wrong", e)
                    }
                } else {
                    result.error("Missing args", "Missing args", null)
                }
            }

            "askEnableLocation" -> {
                try {
                    this.askEnableLocation()
                    result.success(null)
                } catch (e: Exception) {
                    result.success(null)
                }
            }

            "connectPeripheral" -> {
                // A true reply only means the connection attempt started; the actual state change
                // comes later through the GATT callback built in connectPeripheral.
                val m = checkPermission(call.method, result, call.arguments) ?: return
                val id = m["id"]
                if (id is String) {
                    try {
                        val res = this.connectPeripheral(id)
                        result.success(res)
                    } catch (e: Exception) {
                        if (printDebug) {
                            Log.e("Failed to connect Peripheral", "Something went wrong...", e)
                        }
                        result.success(false)
                    }
                } else {
                    if (printDebug) {
                        Log.e("Missing args", "Missing args", null)
                    }
                    result.success(false)
                }
            }

            "readChar" -> {
                val m = checkPermission(call.method, result, call.arguments) ?: return
                val id = m["id"]
                val uuidChar = m["uuidChar"]
                val uuidService = m["uuidService"]
                if (id is String && uuidChar is String && uuidService is String) {
                    try {
                        // The reply only says whether the read request was issued; the
                        // characteristic value is not part of it.
                        val res = this.readCharacteristics(id, uuidChar, uuidService)
                        result.success(res)
                    } catch (e: Exception) {
                        if (printDebug) {
                            Log.e("Failed to read Characteristics", "Something went wrong", e)
                        }
                        result.success(false)
                    }
                } else {
                    if (printDebug) {
                        Log.e("Missing args", "Missing args", null)
                    }
                    result.success(false)
                }
            }

            "readRSSI" -> {
                val m = checkPermission(call.method, result, call.arguments) ?: return
                val id = m["id"]
                if (id is String) {
                    try {
                        // As with reads, this only reports that the RSSI request was issued; the
                        // value arrives later.
                        val res = this.readRSSI(id)
                        result.success(res)
                    } catch (e: Exception) {
                        if (printDebug) {
                            Log.e("Failed to read RSSI", "Something went wrong", e)
                        }
                        result.success(false)
                    }
                } else {
                    if (printDebug) {
                        Log.e("Missing args", "Missing args", null)
                    }
                    result.success(false)
                }
            }

            "getServices" -> {
                // Passing null as result stops checkPermission from replying false. The elvis
                // branch replies null instead, so Dart gets either a list or null here.
                val m = checkPermission(call.method, null, call.arguments) ?: return result.success(null)
                val id = m["id"]
                if (id is String) {
                    try {
                        val res = this.getServices(id)
                        result.success(res)
                    } catch (e: Exception) {
                        if (printDebug) {
                            Log.e("Failed to get Services", "Something went wrong...", e)
                        }
                        result.success(null)
                    }
                } else {
                    if (printDebug) {
                        Log.e("Missing args", "Missing args", null)
                    }
                    result.success(null)
                }
            }

            "isPeripheralConnected" -> {
                val m = checkPermission(call.method, result, call.arguments) ?: return
                val id = m["id"]
                if (id is String) {
                    try {
                        // Asks the system manager rather than connectedDevices, so any GATT
                        // connection the system reports for this address counts. A null manager
                        // makes the !! throw and the reply false.
                        val connectedList = bleManager?.getConnectedDevices(BluetoothProfile.GATT)!!
                        for (i in connectedList) {
                            if (i.address == id) {
                                result.success(true)
                                return
                            }
                        }
                        result.success(false)
                    } catch (e: Exception) {
                        if (printDebug) {
                            Log.e("List is null", "Something went wrong...", e)
                        }
                        result.success(false)
                    }
                } else {
                    if (printDebug) {
                        Log.e("Missing args", "Missing args", null)
                    }
                    result.success(false)
                }
            }

            "disconnectPeripheral" -> {
                val m = this.checkPermission(call.method, result, call.arguments) ?: return
                val id = m["id"]
                if (id is String) {
                    try {
                        // An address with no stored session is a no-op that still replies true.
                        this.disconnectPeripheral(id)
                        result.success(true)
                    } catch (e: Exception) {
                        if (printDebug) {
                            Log.e("Failed to connect Peripheral", "Something went wrong...", e)
                        }
                        result.success(false)
                    }
                } else {
                    if (printDebug) {
                        Log.e("Missing args", "Missing args", null)
                    }
                    result.success(false)
                }
            }

            "goToBLESettings" -> {
                try {
                    this.bluetoothSettings()
                    result.success(null)
                } catch (e: Exception) {
                    result.success(null)
                }
            }

            "setCharNotification" -> {
                val m = this.checkPermission(call.method, result, call.arguments) ?: return
                val id = m["id"]
                val uuidChar = m["uuidChar"]
                val uuidService = m["uuidService"]
                val enabled = m["enable"]
                // All four arguments must be present with the right types, otherwise the reply is
                // false without touching the device.
                if (id is String && enabled is Boolean && uuidChar is String && uuidService is String) {
                    try {
                        val res = this.setNotificationCharacteristics(id, uuidChar, uuidService, enabled)
                        result.success(res)
                    } catch (e: Exception) {
                        if (printDebug) {
                            Log.e("Failed to set Characteristic Notification", "Something went wrong", e)
                        }
                        result.success(false)
                    }
                } else {
                    if (printDebug) {
                        Log.e("Missing args", "Missing args", null)
                    }
                    result.success(false)
                }
            }

            "requestMtu" -> {
                val m = this.checkPermission(call.method, result, call.arguments) ?: return
                val id = m["id"]
                val requestedMtu = m["requestedMtu"]
                if (id is String && requestedMtu is Int) {
                    try {
                        // The Boolean from requestMtu is not forwarded: the reply is null on this
                        // path. The negotiated size is available later through getMtu.
                        this.requestMtu(id, requestedMtu)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("Failed to request Mtu", "Something went wrong", e)
                    }
                } else {
                    result.error("Missing args", "Missing args", null)
                }
            }

            "getStatus" -> {
                result.success(this.getStatus())
            }

            "isAdvertising" -> {
                // Reports the plugin's own bookkeeping, not a system query; a failure reported
                // later by the advertiser callback only clears it if that path sets the field.
                result.success(myAdvertisingCallBack != null)
            }

            "startAdvertising" -> {
                val m = this.checkPermission(call.method, result, call.arguments) ?: return
                val localName = m["localName"]
                val uuidServiceKeys = m["uuidServiceKeys"]
                var parsedUUID: ArrayList<UUID>? = null
                // Non-String entries in the list are skipped silently. One unparseable string,
                // such as "abc", makes UUID.fromString throw and replies false before any
                // advertising starts. A localName that is not a String becomes null and the device
                // name is left out.
                if (uuidServiceKeys is ArrayList<*>) {
                    parsedUUID = ArrayList()
                    for (i in uuidServiceKeys) {
                        if (i is String) {
                            try {
                                parsedUUID.add(UUID.fromString(i))
                            } catch (e: Exception) {
                                if (printDebug) {
                                    Log.e("ERROR 404", "$i cannot be parsed into UUID", null)
                                }
                                result.success(false)
                                return
                            }
                        }
                    }
                }
                try {
                    this.startAdvertising(localName as? String, parsedUUID)
                    // True only means the start request was handed to the advertiser; a rejection
                    // by the system arrives later through the advertising callback.
                    result.success(true)
                } catch (e: Exception) {
                    if (printDebug) {
                        Log.e("Failed Advertising", "startAdvertisingFailed", e)
                    }
                    result.success(false)
                    // Cleared so isAdvertising reports false after a start that threw.
                    this.myAdvertisingCallBack = null
                }
            }

            "getActiveConnectionCount" -> {
                try {
                    // Counts GATT connections known to the system, not just ones opened here; with
                    // no manager the count is 0.
                    val connectedDevices = bleManager?.getConnectedDevices(BluetoothProfile.GATT)
                    result.success(connectedDevices?.size ?: 0)
                } catch (e: Exception) {
                    Log.e("Exception","",e)
                    result.success(null)
                }
            }

            "discoverServices" -> {
                val m = this.checkPermission(call.method, result, call.arguments) ?: return
                val id = m["id"]
                if (id is String) {
                    try {
                        val res = this.discoverServices(id)
                        result.success(res)
                    } catch (e: Exception) {
                        if (printDebug) {
                            // Uses print instead of Log, unlike the other branches.
                            print("Failed to discover services...\n" + "Something went wrong...")
                        }
                        result.success(false)
                    }
                } else {
                    if (printDebug) {
                        print("Failed to discover services...\n" + "Missing args")
                    }
                    result.success(false)
                }
            }

            "stopScan" -> {
                // Uses the Boolean variant of checkPermission, which has already replied false
                // when it returns false.
                if (!this.checkPermission(call.method, result)) return
                if (myScanCallback != null) {
                    try {
                        this.stopScanning()
                        // Cleared only after stopScanning succeeds. If the adapter is off,
                        // stopScanning throws and the callback stays set until getStatus clears
                        // it.
                        myScanCallback = null
                        // Events are posted on the UI thread; with no activity attached the event
                        // is not sent, but the reply still goes out.
                        activity?.runOnUiThread {
                            bleAdapterStream.eventSink?.success(mapOf("type" to "isScanning", "state" to false))
                        }
                        result.success(true)
                    } catch (e: Exception) {
                        if (printDebug) {
                            Log.e("Failed to stop Scan", "Scanner cannot be stop", e)
                        }
                        result.success(false)
                    }
                } else {
                    result.success(false)
                }
            }

            "stopAdvertising" -> {
                if (!this.checkPermission(call.method, result)) return
                try {
                    // Replies true even when nothing was advertising, since stopAdvertising is a
                    // no-op without a callback.
                    this.stopAdvertising()
                    activity?.runOnUiThread {
                        bleAdapterStream.eventSink?.success(mapOf("type" to "isAdvertising", "state" to false))
                    }
                    result.success(true)
                } catch (e: Exception) {
                    if (printDebug) {
                        Log.e("Failed stopping Advertising", "stopAdvertisingFailed", e)
                    }
                    result.success(false)
                }
            }

            "startScan" -> {
                if (!this.checkPermission(call.method, result)) return
                try {
                    // Throws if the adapter is off or bleScanner has not been set by getStatus
                    // yet. The catch then clears the callback and replies false.
                    this.startScanning()
                    if (printDebug) {
                        Log.i("Scanner", "Scanner set Successfully")
                    }
                    activity?.runOnUiThread {
                        bleAdapterStream.eventSink?.success(mapOf("type" to "isScanning", "state" to true))
                    }
                    result.success(true)
                } catch (e: Exception) {
                    // Clears the callback startScanning may already have assigned, so isScanning
                    // reports false.
                    this.myScanCallback = null
                    if (printDebug) {
                        Log.e("Failed start Scan", "Failed to start scan", e)
                    }
                    result.success(false)
                }
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Returns a list of maps: each service has "uuid" and "characteristics". Each characteristic
     * has "uuid", "perm" (the permissions bitmask) and "descriptors", and each descriptor has
     * "uuid", "perm" and, when readable, "value". It reads the services the GATT object currently
     * holds, so discoverServices must have completed first, or the list comes back empty.
     */
    private fun getServices(address: String): List<HashMap<String, Any>> {
        val gatt = this.connectedDevices[address]!!.gatt

        val services = gatt.services
        val servicesList = ArrayList<HashMap<String, Any>>()
        for (service in services) {
            val serviceMap = HashMap<String, Any>()
            serviceMap["uuid"] = service.uuid.toString()
            val characteristics = service.characteristics
            val charList = ArrayList<HashMap<String, Any>>()
            for (char in characteristics) {
                val charMap = HashMap<String, Any>()
                charMap["uuid"] = char.uuid.toString()
                charMap["perm"] = char.permissions
                val descriptors = char.descriptors

                val descriptorsList = ArrayList<HashMap<String, Any>>()
                for (descriptor in descriptors) {
                    val descriptorMap = HashMap<String, Any>()
                    descriptorMap["uuid"] = descriptor.uuid.toString()
                    descriptorMap["perm"] = descriptor.permissions
                    try {
                        // Reads the value cached on the descriptor object; an exception here is
                        // swallowed so one descriptor cannot abort the whole listing.
                        descriptorMap["value"] = descriptor.value
                    } catch (e: Exception) {
                        // It's fine.
                    }
                    descriptorsList.add(descriptorMap)
                }
                charMap["descriptors"] = descriptorsList
                charList.add(charMap)
            }
            serviceMap["characteristics"] = charList
            servicesList.add(serviceMap)
        }
        return servicesList
    }

    /**
     * Variant for calls without arguments. When permissions are missing it replies false itself
     * (if given a result) and returns false, so the caller must return immediately.
     */
    private fun checkPermission(methodName: String, result: Result?): Boolean {
        if (!this.hasAllPermissions()) {
            if (printDebug) {
                Log.e("No permission", "Operation $methodName failed", null)
            }
            result?.success(false)
            return false
        }
        return true
    }

    /**
     * Returns the arguments as a map only when permissions are granted and the argument is a map.
     * Otherwise it replies false through a non-null result and returns null.
     */
    private fun checkPermission(methodName: String, result: Result?, arguments: Any?): Map<*, *>? {
        if (!this.hasAllPermissions()) {
            if (printDebug) {
                Log.e("No permission", "Operation $methodName failed", null)
            }
            result?.success(false)
            return null
        }
        if (arguments is Map<*, *>) {
            return arguments
        } else {
            if (printDebug) {
                Log.e("Argument must be a map", "Operation $methodName failed", null)
            }
            result?.success(false)
        }
        return null
    }

    /**
     * An unknown service UUID makes getService return null, and the next call throws; the
     * dispatcher replies false. On API 33+ the write passes data and type directly and compares
     * the status code. Older versions set the value and write type on the characteristic first,
     * and skip the write when setValue fails.
     */
    private fun writeCharacteristics(address: String, uuidChar: String, uuidService: String, data: ByteArray, writeType: Int): Boolean {
        val gatt: BluetoothGatt = this.connectedDevices[address]!!.gatt
        val service = gatt.getService(UUID.fromString(uuidService))
        val char = service.getCharacteristic(UUID.fromString(uuidChar))
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(char, data, writeType) == BluetoothStatusCodes.SUCCESS
        } else {
            var res = char.setValue(data)
            char.writeType = writeType
            if (res) {
                res = gatt.writeCharacteristic(char)
            }
            res
        }
    }

    private fun readCharacteristics(address: String, uuidChar: String, uuidService: String): Boolean {
        val gatt: BluetoothGatt = this.connectedDevices[address]!!.gatt
        val service = gatt.getService(UUID.fromString(uuidService))
        val char = service.getCharacteristic(UUID.fromString(uuidChar))
        if (printDebug) {
            Log.i("READ CHAR", "PREPARE")
        }
        // Returns whether the read was queued; the value is delivered to the GATT callback, not
        // returned here.
        return gatt.readCharacteristic(char)
    }

    /**
     * Without the configuration descriptor the result is false at once. Enabling also requires the
     * notify property, so a characteristic with only PROPERTY_INDICATE returns false. Disabling
     * skips that check. Local registration runs before the descriptor write, and the &&
     * short-circuits, so the descriptor is not written if registration fails.
     */
    private fun setNotificationCharacteristics(address: String, uuidChar: String, uuidService: String, enable: Boolean): Boolean {
        val gatt: BluetoothGatt = this.connectedDevices[address]!!.gatt
        val service = gatt.getService(UUID.fromString(uuidService))
        val char = service.getCharacteristic(UUID.fromString(uuidChar))
        val descriptor = char.getDescriptor(CCCD_ID) ?: return false
        // The infix "and" binds tighter than ">", so this masks the properties first and then
        // tests the result for a non-zero value.
        val canNotify = char.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY > 0
        val value: ByteArray
        if (enable) {
            if (!canNotify) {
                return false
            }
            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        } else {
            value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        }
        val res = gatt.setCharacteristicNotification(char, enable)
        if (printDebug) {
            Log.i("NOTIFICATION", res.toString())
        }
        // API 33+ writes the descriptor with the value in one call and checks for a success
        // status. Older versions store the value on the descriptor first, then write.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            res && gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS
        } else {
            (res && descriptor.setValue(value)) && gatt.writeDescriptor(descriptor)
        }
    }

    private fun readRSSI(address: String): Boolean {
        val gatt: BluetoothGatt = this.connectedDevices[address]!!.gatt
        // True means the request was issued; the RSSI reading arrives through the GATT callback.
        return gatt.readRemoteRssi()
    }

    private fun getMtu(address: String): Int {
        // Returns the size held by the stored session entry rather than querying the device.
        return this.connectedDevices[address]!!.mtuSize
    }

    private fun requestMtu(address: String, mtu: Int): Boolean {
        val gatt: BluetoothGatt = this.connectedDevices[address]!!.gatt
        // The negotiated size is not returned here; it reaches mtuSize only through the session
        // entry.
        return gatt.requestMtu(mtu)
    }

    private fun discoverServices(address: String): Boolean {
        // Uses a safe lookup, but the !! below still throws for an unknown address, which the
        // dispatcher turns into false.
        val gatt: BluetoothGatt? = this.connectedDevices[address]?.gatt
        if (printDebug) {
            Log.i("gatt", gatt.toString())
        }
        return gatt!!.discoverServices()
    }

    /**
     * Any earlier session for the same address is closed before reconnecting, so only one GATT
     * object per address stays open. connectGatt runs with autoConnect false over the LE
     * transport, and its session replaces the map entry right away. A malformed address makes
     * getRemoteDevice throw, and the reply is false.
     */
    private fun connectPeripheral(address: String): Boolean {
        val device = this.bleAdapter!!.getRemoteDevice(address)
        this.connectedDevices[address]?.gatt?.close()
        val gattCallback = MyGattCallback(address, activity, this.deviceStatusStream, this.dataCharStream, this.printDebug)
        val gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)!!
        this.connectedDevices[address] = MyGattClass(gatt, gattCallback)
        return true
    }

    /**
     * Disconnects before closing and removing the entry. An address not in the map is ignored.
     */
    private fun disconnectPeripheral(address: String) {
        val gatt: BluetoothGatt? = this.connectedDevices[address]?.gatt
        if (gatt != null) {
            gatt.disconnect()
            gatt.close()
            connectedDevices.remove(address)
        }
    }

    /**
     * Throws when the adapter is off, and throws a NullPointerException while bleAdapter or
     * bleScanner is still null.
     */
    @Throws(NullPointerException::class, Exception::class)
    private fun startScanning() {
        if (!bleAdapter!!.isEnabled) {
            throw Exception("Bluetooth is disabled")
        } else {
            // Stops any running scan with its old callback before replacing it, so a second start
            // does not leave the first scan running.
            if (myScanCallback != null) this.bleScanner!!.stopScan(myScanCallback)
            myScanCallback = MyScanCallback(scanResultStream, AppBlePluginStartScanningClosure(this))
            val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
            // A null filter list reports every advertisement seen, using the low-latency scan
            // mode.
            this.bleScanner!!.startScan(null, scanSettings, myScanCallback)
        }
    }

    @Throws(NullPointerException::class, Exception::class)
    private fun stopScanning() {
        if (!bleAdapter!!.isEnabled) {
            throw Exception("Bluetooth is disabled")
        } else {
            this.bleScanner!!.stopScan(myScanCallback)
        }
    }

    @Throws(NullPointerException::class, Exception::class)
    private fun startAdvertising(name: String?, arrayUUID: ArrayList<UUID>?) {
        if (!bleAdapter!!.isEnabled) {
            throw Exception("Bluetooth is disabled")
        } else {
            val settings = AdvertiseSettings.Builder()
                .setConnectable(false)
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setTimeout(0)
                .build()
            val dataBuilder = AdvertiseData.Builder()

            if (name != null) {
                bleAdapter!!.name = name
                dataBuilder.setIncludeDeviceName(true)
            }

            if (arrayUUID != null) {
                for (i in arrayUUID) {
                    dataBuilder.addServiceUuid(ParcelUuid(i))
                }
            }

            val data = dataBuilder.build()

            myAdvertisingCallBack = MyAdvertisingCallback(this.activity, this.bleAdapterStream, AppBlePluginStartAdvertisingClosure(this))

            this.bleAdvertiser!!.startAdvertising(settings, data, myAdvertisingCallBack)
        }
    }

    @Throws(NullPointerException::class, Exception::class)
    private fun stopAdvertising() {
        if (!bleAdapter!!.isEnabled) {
            throw Exception("Bluetooth is disabled")
        } else {
            if (myAdvertisingCallBack != null) {
                bleAdvertiser!!.stopAdvertising(myAdvertisingCallBack)
                myAdvertisingCallBack = null
            }
        }
    }

    /**
     * Only prompts when an adapter exists and is off, and needs an attached activity. The
     * resulting on/off change reaches Dart through mReceiver, not through an activity result.
     */
    private fun askEnableBluetooth() {
        if (bleAdapter != null && !bleAdapter!!.isEnabled) {
            if (this.activity != null) {
                val enableBT = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                activity!!.startActivityForResult(enableBT, 1)
            }
        }
    }

    /**
     * Opens the system Bluetooth settings screen; without an activity it does nothing.
     */
    private fun bluetoothSettings() {
        if (this.activity != null) {
            this.activity!!.startActivity(Intent().setAction(Settings.ACTION_BLUETOOTH_SETTINGS))
        }
    }

    private fun askEnableLocation() {
        // Needs an attached activity; otherwise the !! throws, and the dispatcher still replies
        // null.
        val enebleGPS = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        activity!!.startActivity(enebleGPS)
    }

    /**
     * Collects the permissions that are not granted: connect, scan and advertise on API 31+, or
     * admin, Bluetooth and fine location below. If any are missing, it opens this app's system
     * settings page. The runtime permission dialog, with request code 2, is used only if launching
     * that page throws.
     */
    private fun askBluetoothPermissions() {
        var permReqArray = arrayOf<String>()

        // Check that all special permissions are granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Newer PermissionCheck.
            // checking all permissions
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permReqArray += Manifest.permission.BLUETOOTH_CONNECT
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permReqArray += Manifest.permission.BLUETOOTH_SCAN
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
                permReqArray += Manifest.permission.BLUETOOTH_ADVERTISE
            }
        } else { // PermissionCheck for older Android Versions.
            // checking all permissions
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                permReqArray += Manifest.permission.BLUETOOTH_ADMIN
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                permReqArray += Manifest.permission.BLUETOOTH
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permReqArray += Manifest.permission.ACCESS_FINE_LOCATION
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                    if (printDebug) {
                        Log.i("Package is denied!", "Package is denied")
                    }
                }
            }
        }

        // Nothing is requested when every permission is granted or when no activity is attached.
        if (this.activity != null && permReqArray.isNotEmpty()) {
            try {
                val intent = Intent()
                @Suppress("DEPRECATION")
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                @Suppress("DEPRECATION")
                intent.data = Uri.parse("package:${context.packageName}")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                this.activity!!.startActivity(intent)
            } catch (e: Exception) {
                if (printDebug) {
                    Log.i("Try request Permissions", "request perm")
                }
                // Request code 2 is the one onRequestPermissionsResult checks before pushing a
                // fresh status.
                activity!!.requestPermissions(permReqArray, 2) // Bluetooth special perm onRequestPermissionsResult
            }
        }
    }

    /**
     * API 31+ needs all three new Bluetooth permissions. Older versions need fine location, admin
     * and Bluetooth. Any single missing permission returns false.
     */
    private fun hasAllPermissions(): Boolean {
        // Check new Perms Api 31+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return (ContextCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_ADVERTISE
            ) == PackageManager.PERMISSION_GRANTED)
        }

        // Check older perms
        return (ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
            context, Manifest.permission.BLUETOOTH_ADMIN
        ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
            context, Manifest.permission.BLUETOOTH
        ) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * API 28+ asks the LocationManager; older versions read the secure LOCATION_MODE setting,
     * treating anything other than off as enabled. Any exception, such as a missing activity,
     * counts as disabled.
     */
    private fun isLocationEnabled(): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // This is a new method provided in API 28
                val lm = this.activity!!
                    .applicationContext
                    .getSystemService(Context.LOCATION_SERVICE) as LocationManager
                lm.isLocationEnabled
            } else {
                val mode = Settings.Secure.getInt(
                    this.activity!!.applicationContext.contentResolver,
                    Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF
                )
                mode != Settings.Secure.LOCATION_MODE_OFF
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns 5 (API 31+) or 2 (older) when permissions are missing. With permissions, it returns
     * 1 if the adapter is off, 6 below API 31 when location is off, otherwise 0, and 3 on any
     * exception. For example: API 30, permissions granted, adapter on and location off gives 6. It
     * also changes state, so callers get side effects besides the number.
     */
    internal fun getStatus(): Int {
        return try {
            if (!hasAllPermissions()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    5
                } else {
                    2
                }
            } else {
                if (bleAdapter!!.isEnabled) {
                    // The only place the advertiser and scanner are fetched, which is why
                    // startScan and startAdvertising depend on an earlier status check with the
                    // adapter on.
                    bleAdvertiser = bleAdapter!!.bluetoothLeAdvertiser
                    bleScanner = bleAdapter!!.bluetoothLeScanner
                    if (!isLocationEnabled() && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        6
                    } else {
                        0
                    }
                } else {
                    bleAdvertiser = null
                    bleScanner = null
                    // Clearing the callbacks makes isScanning and isAdvertising report false once
                    // the adapter is off, without calling stop on the old scan or advertisement.
                    myAdvertisingCallBack = null
                    myScanCallback = null
                    1
                }
            }
        } catch (e: Exception) {
            bleAdvertiser = null
            bleScanner = null
            myAdvertisingCallBack = null
            myScanCallback = null
            // Reached for example when bleAdapter is null after a failed setup in
            // onAttachedToEngine; all references are cleared as in the adapter-off case.
            3
        }
    }

    internal fun advertisingFailed(errorCode: Int) {
        // Sends the code directly, without runOnUiThread, so it runs on whatever thread the caller
        // uses.
        bleAdapterBugStream.eventSink?.success(errorCode)
    }

    /**
     * Posts the error code and an "isScanning" false event on the UI thread, then clears the
     * callback so isScanning reports false and the next startScan does not stop the failed scan.
     */
    internal fun scannerFailed(errorCode: Int) {

        activity?.runOnUiThread {
            bleAdapterBugStream.eventSink?.success(errorCode)
            bleAdapterStream.eventSink?.success(mapOf("type" to "isScanning", "state" to false))
        }
        myScanCallback = null
    }

    /**
     * Releases the wake lock, disconnects every session, then stops advertising and scanning
     * before removing the call handler and the broadcast receiver. Advertising and scanning share
     * one try, so if stopAdvertising throws (adapter off), stopScanning is skipped.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        try {
            if (weConWakeLock != null) {
                if (weConWakeLock!!.isHeld) weConWakeLock!!.release()
                activity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                weConWakeLock = null
            }
        } catch (e: Exception) {

        }
        // Iterates over a copy of the keys because disconnectPeripheral removes entries from the
        // map during the loop.
        for (address in connectedDevices.keys.toList()) {
            disconnectPeripheral(address)
        }
        try {
            stopAdvertising()
            if (myScanCallback != null) stopScanning()
        } catch (e: Exception) {

        }
        channel.setMethodCallHandler(null)
        binding.applicationContext.unregisterReceiver(mReceiver)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The activity is needed for wake locks, intents and UI-thread event posting, and the
        // listener lets permission results trigger a status push.
        activity = binding.activity
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addRequestPermissionsResultListener(this)
    }

    /**
     * Only request code 2, from askBluetoothPermissions, pushes a recomputed status to Dart, and
     * only while an activity is attached.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray,
    ): Boolean {
        if (printDebug) {
            Log.i("onRequestPermissionsResult", "called")
        }
        if (this.activity != null) {
            if (requestCode == 2) {
                bleAdapterStream.eventSink?.success(mapOf("type" to "state", "state" to getStatus()))
            }
        }
        return true
    }

    override fun onDetachedFromActivity() {
        // With no activity, UI-thread events are dropped and calls that need the activity either
        // do nothing or fail until it is attached again.
        activity = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }
}
