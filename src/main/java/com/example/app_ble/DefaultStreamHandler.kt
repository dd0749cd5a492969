package com.example.app_ble

// an event stream that only keeps the listener's sink
typealias DefaultStreamHandler = BluetoothAdapterStream
