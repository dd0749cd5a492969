/*
 * Declares an empty class with no members, state or behavior.
 */
package com.example.app_ble

class AppBlePluginApiModelOutline0 {
}
