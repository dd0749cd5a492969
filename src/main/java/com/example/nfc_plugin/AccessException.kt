/*
 * Exception type with no message or cause, thrown to signal refused access.
 */
package com.example.nfc_plugin

class AccessException : Exception() {
}
