/*
 * Exception type with no message or cause, signalling a CRC check failure.
 */
package com.example.nfc_plugin

class CrcMismatch : Exception() {

}
