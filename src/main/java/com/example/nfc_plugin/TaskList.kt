/*
 * Builds a TaskList from a decoded JSON map, where every field except mainOperation may be absent.
 */
package com.example.nfc_plugin

data class TaskList(val productName: String?, val mainOperation: Int, val data: ArrayList<Byte>?, val blockIndex: Int?, val communicationType: Int?, val header: ArrayList<Byte>?) {
  companion object {
    fun fromJson(json: Map<String, Any>): TaskList {
      // A missing key yields null, but a value of another type throws ClassCastException.
      val blockIndex = json.get("blockIndex") as Int?
      val communicationType = json.get("communicationType") as Int?
      val data = json.get("data") as ArrayList<Byte>?
      val header = json.get("header") as ArrayList<Byte>?
      val productName = json.get("productName") as String?
      val mainOperation = json.get("mainOperation") as Int

      return TaskList(productName, mainOperation, data, blockIndex, communicationType, header)
    }
  }
}
