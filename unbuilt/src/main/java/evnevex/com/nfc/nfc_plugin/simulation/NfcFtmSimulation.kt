/*
 * Simulates FTM replies by building byte frames and sending them to the stream handler's event
 * sink as maps with a message type and data. Each frame is the device id, a command byte, three
 * zero bytes and a payload, followed by a CRC from the helper computed over all of those bytes. A
 * shared counter drives the changing byte in simulated process data. Frames are posted on the UI
 * thread, and nothing is sent if the activity or the event sink is null.
 */
package evnevex.com.nfc.nfc_plugin.simulation

import evnevex.com.nfc.nfc_plugin.FtmMessageType
import evnevex.com.nfc.nfc_plugin.IOLinkIndex
import evnevex.com.nfc.nfc_plugin.NfcFtmEvnevexCmd
import evnevex.com.nfc.nfc_plugin.PluginHelper
import evnevex.com.nfc.nfc_plugin.StreamHandler
import evnevex.com.nfc.nfc_plugin.EvnevexNFCTaskProductInfo

class NfcFtmSimulation(
    private val ftmHandler : StreamHandler,
    private val helper: PluginHelper
) {
    /**
     * Cycles from 0 to 591: after reaching 591, the next process-data call resets it to 0.
     */
    private var counter = 0;

    private fun executeSimReadParameter(taskInfo : EvnevexNFCTaskProductInfo, index: IOLinkIndex, type: FtmMessageType) {
        val map = HashMap<String, Any>()
        map.put("type", type.getValue())
        map.put("data", simulateReadParameter(taskInfo, index))

        helper.activity?.runOnUiThread {
            ftmHandler.eventSink?.success(map)
        }
    }

    private fun simulateReadParameter(taskInfo : EvnevexNFCTaskProductInfo, index: IOLinkIndex): ByteArray {
        var data = byteArrayOf()
        data += taskInfo.memoryInfo.deviceIdAsArray
        // Payload is the parameter index bytes followed by one trailing zero byte.
        val byte = byteArrayOf(
            NfcFtmEvnevexCmd.ReadParameter.getValue().toByte(),0,0,0) + index.asByteArray() + byteArrayOf(0)
        data += byte
        // The CRC is appended last and covers the device id and command bytes before it.
        data += helper.calcCrc(data, taskInfo.memoryInfo)
        return data
    }

    /**
     * Sends simulated process data and advances the simulation counter
     */
    private fun executeSimProcessParameter(taskInfo : EvnevexNFCTaskProductInfo) {
        val map = HashMap<String, Any>()
        map.put("type", FtmMessageType.ProcessData.getValue())
        map.put("data", simulateProcessData(taskInfo))
        // The frame has already been built, so the map sent here carries the counter value from
        // before this step.
        if(counter > 590) {
            counter = 0
        }
        else {
            counter += 1
        }

        helper.activity?.runOnUiThread {
            ftmHandler.eventSink?.success(map)
        }
    }

    private fun simulateProcessData(taskInfo: EvnevexNFCTaskProductInfo): ByteArray {
        var data = byteArrayOf()
        data += taskInfo.memoryInfo.deviceIdAsArray
        // last byte changes every 100 counter steps
        val byte = byteArrayOf(
            NfcFtmEvnevexCmd.ReadProcessData.getValue().toByte(),0,0,0
        ) + byteArrayOf(0, 1, 2, 3, 4, 5, 6, 7) + byteArrayOf((counter / 100 and 7).toByte())

        // Worked example: a counter of 0–99 gives 0, 250 gives 2 and 500–591 gives 5, so the step
        // byte only ever takes the values 0 to 5.
        data += byte
        data += helper.calcCrc(data, taskInfo.memoryInfo)

        return data
    }
}
