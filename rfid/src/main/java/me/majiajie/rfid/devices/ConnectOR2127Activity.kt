/*
 * Connection screen for the OR2127 reader. Picking a scanned Bluetooth device starts
 * OR2127Device.connect, and an observer on that shared connect status shows the loading indicator
 * and decides whether the screen closes.
 */
package me.majiajie.rfid.devices

import android.app.Activity
import android.os.Bundle
import android.widget.Toast

import androidx.lifecycle.Observer

import me.majiajie.rfid.bean.ConnectStatus
import me.majiajie.rfid.bluetooth.BluetoothScanResult
import me.majiajie.rfid.bluetooth.ConnectBluetoothDeviceActivity

class ConnectOR2127Activity : ConnectBluetoothDeviceActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The observer follows this activity's lifecycle. LiveData passes it the current value at
        // once, so if the reader is already connected when the screen opens, the screen closes
        // with RESULT_OK right away.
        OR2127Device.connectStatus.observe(this, Observer {
            when (it) {
                ConnectStatus.SUCCESS -> {
                    hideLoading()
                    // ConnectRFIDDevice.parseResult returns true only for this result code.
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                // The screen stays open after a failure, so another device can be picked.
                ConnectStatus.FAIL -> {
                    hideLoading()
                    Toast.makeText(this, "连接失败", Toast.LENGTH_SHORT).show()
                }
                ConnectStatus.CONNECTING -> {
                    showLoading("连接中...")
                }
                ConnectStatus.DISCONNECT -> {
                    hideLoading()
                }
                else -> hideLoading()
            }
        })
    }

    override fun selectBluetoothDevice(device: BluetoothScanResult) {
        OR2127Device.connect(device.device)
    }
}
