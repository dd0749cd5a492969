/*
 * Exception type with no message or cause, for a rejected device name.
 */
package com.example.nfc_plugin

class DeviceNameException : Exception() {
}
