/*
 * Stand-in in stubs/ for the OR2505 reader's SDK (a device that can't be had here): a plain
 * replacement that lets the library's code run, written from its callers, not the maker's code.
 */
package cn.manytag.rfidapi.ble.data

import android.bluetooth.BluetoothDevice

class BleDevice(val device: BluetoothDevice)
