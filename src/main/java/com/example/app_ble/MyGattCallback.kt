/*
 * Turns Android GATT client callbacks for one device, identified by address, into map events.
 * Connection changes go to deviceStatusStream and all other reports go to dataCharStream. Each map
 * carries "id" and an "op" number naming the kind of event, and failures use op -1 with a negative
 * "code". Every event is sent from a task passed to activity.runOnUiThread, so nothing is sent
 * while activity is null, and an event is dropped when a sink is null. Read and notify callbacks
 * come in pairs of overloads, and an SDK check in each means only one overload of a pair emits on
 * a given device. mtuSize holds the last MTU reported here.
 */
package com.example.app_ble

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Build
import android.util.Log

/**
 * The suppression covers characteristic.value, which the pre-Android-13 overloads read.
 */
@Suppress("DEPRECATION")
class MyGattCallback(val address: String, var activity: Activity?, private val deviceStatusStream: DefaultStreamHandler, val dataCharStream: DefaultStreamHandler, val printDebug: Boolean) : BluetoothGattCallback() {

    /**
     * Starts at 23, the default ATT MTU in BLE, and changes only in onMtuChanged because the
     * setter is private.
     */
    var mtuSize = 23
        private set

    /**
     * Forwards newState as "state" whatever the status is, so a failed connect is seen only as a
     * disconnected state. For example, STATE_CONNECTED arrives as state 2.
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        if (printDebug) {
            Log.i("onConnectionStateChange", "id: ${this.address} state: ${status} newState: ${newState}")
        }
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // On disconnect the client is released here, and exceptions are swallowed so the state
            // event below still goes out.
            try {
                gatt?.disconnect()
                gatt?.close()
            } catch (e: Exception) {
            }
        }
        activity?.runOnUiThread {
            deviceStatusStream.eventSink?.success(
                mapOf(
                    "id" to address,
                    "state" to newState,
                )
            )
        }
    }

    /**
     * Reports discovery as op 0, where "done" is true only for GATT_SUCCESS; any other status
     * gives done false.
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        if (printDebug) {
            Log.i("Service", "discovered")
        }
        activity?.runOnUiThread {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                dataCharStream.eventSink?.success(
                    mapOf(
                        "id" to address,
                        "op" to 0,
                        "done" to true
                    )
                )
            } else {
                dataCharStream.eventSink?.success(
                    mapOf(
                        "id" to address,
                        "op" to 0,
                        "done" to false
                    )
                )
            }
        }
    }

    // onCharacteristicRead
    // Before Android 13
    override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
        // On Android 13 and later the ByteArray overload handles reads, so this one does nothing
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (printDebug) {
                Log.i("onCharacteristicRead", "onCharacteristicRead ${characteristic?.uuid} - ${characteristic?.value}")
            }
            activity?.runOnUiThread {
                // These lookups and the value read run inside the UI-thread task, not on the
                // thread that delivered the callback.
                val uuidC = characteristic?.uuid
                val uuidS = characteristic?.service?.uuid

                // A read whose characteristic has no UUID is reported as op -1 with code -200 and
                // carries no UUIDs.
                if (uuidC == null) {
                    dataCharStream.eventSink?.success(
                        mapOf(
                            "id" to address,
                            "op" to -1,
                            "code" to -200
                        )
                    )
                } else {
                    // Success with a value gives op 2 with "data". Success with a null value and
                    // any failed status both give op 3 with the UUIDs only. A null service renders
                    // "uuidS" as the string "null".
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        val value = characteristic?.value
                        if (value != null) {
                            dataCharStream.eventSink?.success(
                                mapOf(
                                    "id" to address,
                                    "op" to 2,
                                    "uuidS" to "$uuidS",
                                    "uuidC" to "$uuidC",
                                    "data" to value
                                )
                            )
                        } else {
                            dataCharStream.eventSink?.success(
                                mapOf(
                                    "id" to address,
                                    "op" to 3,
                                    "uuidS" to "$uuidS",
                                    "uuidC" to "$uuidC",
                                )
                            )
                        }
                    } else {
                        dataCharStream.eventSink?.success(
                            mapOf(
                                "id" to address,
                                "op" to 3,
                                "uuidS" to "$uuidS",
                                "uuidC" to "$uuidC",
                            )
                        )
                    }
                }
            }
        }
    }

    // Since Android 13
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
        // Mirrors the older overload, but the value comes from the parameter instead of the
        // characteristic.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (printDebug) {
                Log.i("onCharacteristicRead", "onCharacteristicRead ${characteristic.uuid} - ${value}}")
            }
            activity?.runOnUiThread {
                val uuidC = characteristic.uuid
                val uuidS = characteristic.service?.uuid

                if (uuidC == null) {
                    dataCharStream.eventSink?.success(
                        mapOf(
                            "id" to address,
                            "op" to -1,
                            "code" to -200
                        )
                    )
                } else {
                    // No null check on value is needed because the parameter is non-null.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        dataCharStream.eventSink?.success(
                            mapOf(
                                "id" to address,
                                "op" to 2,
                                "uuidS" to "$uuidS",
                                "uuidC" to "$uuidC",
                                "data" to value
                            )
                        )
                    } else {
                        dataCharStream.eventSink?.success(
                            mapOf(
                                "id" to address,
                                "op" to 3,
                                "uuidS" to "$uuidS",
                                "uuidC" to "$uuidC",
                            )
                        )
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////onCharacteristicWrite
    override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
        // This callback has a single overload, so it has no SDK check. Success reports op 4 with
        // the UUIDs, or op -1 code -400 when the UUID is missing.
        if (printDebug) {
            Log.i("onCharacteristicWrite", "onCharacteristicWrite ${characteristic?.uuid}")
        }
        activity?.runOnUiThread {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                val uuidC = characteristic?.uuid
                val uuidS = characteristic?.service?.uuid
                if (uuidC == null) {
                    dataCharStream.eventSink?.success(
                        mapOf(
                            "id" to address,
                            "op" to -1,
                            "code" to -400
                        )
                    )
                } else {
                    dataCharStream.eventSink?.success(
                        mapOf(
                            "id" to address,
                            "op" to 4,
                            "uuidS" to "$uuidS",
                            "uuidC" to "$uuidC"
                        )
                    )
                }
            } else {
                // A failed write reports code -401 without any UUIDs, so the receiver cannot tell
                // which characteristic failed.
                dataCharStream.eventSink?.success(
                    mapOf(
                        "id" to address,
                        "op" to -1,
                        "code" to -401
                    )
                )
            }
        }
    }

    ////////////////////////////////////////////////////////////onCharacteristicChanged
    // Before Android 13
    override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
        // A notification uses the same op 2 as a read, so the receiver cannot tell them apart by
        // op.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (printDebug) {
                Log.i("onCharacteristicChanged", "onCharacteristicChanged")
            }
            activity?.runOnUiThread {
                val value = characteristic?.value
                val uuidC = characteristic?.uuid
                val uuidS = characteristic?.service?.uuid

                // A notification missing its UUID or value is dropped silently; unlike reads, no
                // error event is sent.
                if (uuidC != null && value != null) {
                    dataCharStream.eventSink?.success(
                        mapOf(
                            "id" to address,
                            "op" to 2,
                            "uuidS" to "$uuidS",
                            "uuidC" to "$uuidC",
                            "data" to value
                        )
                    )
                }
            }
        }
    }

    // Since Android 13
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        // Only the UUID needs checking here because the value arrives as a non-null parameter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (printDebug) {
                Log.i("onCharacteristicChanged", "onCharacteristicChanged")
            }
            activity?.runOnUiThread {
                val uuidC = characteristic.uuid
                val uuidS = characteristic.service?.uuid

                if (uuidC != null) {
                    dataCharStream.eventSink?.success(
                        mapOf(
                            "id" to address,
                            "op" to 2,
                            "uuidS" to "$uuidS",
                            "uuidC" to "$uuidC",
                            "data" to value
                        )
                    )
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////onDescriptorRead
    override fun onDescriptorRead(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
        // Descriptor reads are logged only and produce no event.
        if (printDebug) {
            Log.i("onDescriptorRead", "onDescriptorRead")
        }
    }

    ////////////////////////////////////////////////////////////onDescriptorWrite
    override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
        // A successful write reports op 1 with the parent characteristic's UUIDs, not the
        // descriptor's. A missing UUID gives code -100 and a failed status gives code -101.
        if (printDebug) {
            Log.i("onDescriptorWrite", "onDescriptorWrite")
        }
        activity?.runOnUiThread {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                val uuidC = descriptor?.characteristic?.uuid
                val uuidS = descriptor?.characteristic?.service?.uuid
                if (uuidC == null) {
                    dataCharStream.eventSink?.success(
                        mapOf(
                            "id" to address,
                            "op" to -1,
                            "code" to -100
                        )
                    )
                } else {
                    dataCharStream.eventSink?.success(
                        mapOf(
                            "id" to address,
                            "op" to 1,
                            "uuidS" to "$uuidS",
                            "uuidC" to "$uuidC"
                        )
                    )
                }
            } else {
                dataCharStream.eventSink?.success(
                    mapOf(
                        "id" to address,
                        "op" to -1,
                        "code" to -101
                    )
                )
            }
        }
    }

    /**
     * Reliable-write completion is logged only and produces no event.
     */
    override fun onReliableWriteCompleted(gatt: BluetoothGatt?, status: Int) {
        if (printDebug) {
            Log.i("onReliableWriteCompleted", "onReliableWriteCompleted")
        }
    }

    ////////////////////////////////////////////////////////////onReadRemoteRssi
    override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
        // Sends op 5 with the RSSI on success, or op -1 with code -500; unlike the other
        // callbacks, it never logs.
        activity?.runOnUiThread {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                dataCharStream.eventSink?.success(
                    mapOf(
                        "id" to address,
                        "op" to 5,
                        "rssi" to rssi
                    )
                )
            } else {
                dataCharStream.eventSink?.success(
                    mapOf(
                        "id" to address,
                        "op" to -1,
                        "code" to -500
                    )
                )
            }
        }
    }

    ////////////////////////////////////////////////////////////onMtuChanged
    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        if (printDebug) {
            Log.i("MTU Event", "id $address - mtu $mtu")
        }
        // The MTU event is sent whatever the status is.
        activity?.runOnUiThread {
            dataCharStream.eventSink?.success(
                mapOf(
                    "id" to address,
                    "op" to 6,
                    "mtu" to mtu
                )
            )
            // The assignment runs inside the UI-thread task after the event, so mtuSize changes
            // only while activity is set.
            mtuSize = mtu
        }
    }

    /**
     * Service changes and PHY reads or updates are accepted and ignored; no event is sent.
     */
    override fun onServiceChanged(gatt: BluetoothGatt) {

    }

    override fun onPhyRead(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {

    }

    override fun onPhyUpdate(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {

    }
}
