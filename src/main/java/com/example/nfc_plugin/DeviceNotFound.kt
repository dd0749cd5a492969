/*
 * Exception type with no message or cause, raised when no device is found.
 */
package com.example.nfc_plugin

class DeviceNotFound : Exception() {
}
