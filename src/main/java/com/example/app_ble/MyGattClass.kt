/*
 * Pairs a BluetoothGatt with its callback, exposing that callback's latest MTU.
 */
package com.example.app_ble

import android.bluetooth.BluetoothGatt

class MyGattClass(
    var gatt: BluetoothGatt,
    private val callback: MyGattCallback,
) {
    val mtuSize get() = callback.mtuSize
}
