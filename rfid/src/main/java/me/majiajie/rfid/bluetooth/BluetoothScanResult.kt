/*
 * Pairs a discovered Bluetooth device with the signal strength it was seen at.
 */
package me.majiajie.rfid.bluetooth

import android.bluetooth.BluetoothDevice

data class BluetoothScanResult(
    val device: BluetoothDevice,
    val rssi: Short
)
