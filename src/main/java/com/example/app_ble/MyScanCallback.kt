/*
 * Turns each BLE scan result into a map with id, name, RSSI, connectable flag and, when present,
 * manufacturer data, and pushes it to streamHandler's sink. Scan failures go to callErrorHandler
 * with the platform error code, and batch results are ignored.
 */
package com.example.app_ble

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.Build

class MyScanCallback(private val streamHandler: DefaultStreamHandler, private val callErrorHandler: (Int) -> Any) : ScanCallback() {

    override fun onScanResult(callbackType: Int, result: ScanResult?) {
        if (result == null) return
        val map: HashMap<String, Any?> = HashMap()

        map["id"] = result.getDevice().address
        try {
            // The name is null when the result has no scan record or the record carries no name.
            map["name"] = result.getScanRecord()?.deviceName
        } catch (e: NullPointerException) {
        }

        map["RSSI"] = result.rssi
        // isConnectable exists only from API 26, so older devices always report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            map["connectable"] = result.isConnectable
        } else {
            map["connectable"] = true
        }

        // Only one manufacturer entry is packed: the first one that completes without an
        // exception.
        var data: ByteArray? = null
        val manufacturerSpecificData = result.scanRecord?.manufacturerSpecificData
        if (manufacturerSpecificData != null) {
            for (i in 0 until manufacturerSpecificData.size()) {
                try {
                    val manufacturerId = manufacturerSpecificData.keyAt(i)
                    val value = manufacturerSpecificData[manufacturerId]
                    // The two-byte company ID is written low byte first and then followed by the
                    // payload. For example, ID 0x1234 with payload [1, 2] becomes [0x34, 0x12, 1,
                    // 2].
                    data = ByteArray(value.size + 2)
                    data[0] = (manufacturerId and 0xFF).toByte()
                    data[1] = (manufacturerId and 0xFF00 shr 8).toByte()
                    var index = 2
                    for (b in value) data[index++] = b
                } catch (e: Exception) {
                    // A failing entry is skipped, and the break below stops the loop after the
                    // first success.
                    continue
                }
                break
            }
            // The key is set only when the record has a manufacturer data table; an empty table
            // stores null.
            map["manufacturerData"] = data
        }

        streamHandler.eventSink?.success(map)
    }

    override fun onScanFailed(errorCode: Int) {
        callErrorHandler(errorCode)
    }

    // Hàm callback khi trả về một mảng các thiết bị đã quét dưới dạng danh sách.
    override fun onBatchScanResults(results: MutableList<ScanResult>?) {

    }
}
