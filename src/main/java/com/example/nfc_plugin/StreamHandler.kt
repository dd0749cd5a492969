/*
 * Makes the NFC plug-in's event stream handler reachable under this package.
 */
package com.example.nfc_plugin

typealias StreamHandler = evnevex.com.nfc.nfc_plugin.StreamHandler
