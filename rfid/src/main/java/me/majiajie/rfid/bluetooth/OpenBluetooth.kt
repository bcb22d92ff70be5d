/*
 * Wraps the system's Bluetooth enable request as an activity-result contract: launching needs no
 * input (null), and the result is true only for RESULT_OK, false on a refusal or any other code.
 */
package me.majiajie.rfid.bluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

/**
 * 打开蓝牙 contract
 */
class OpenBluetooth : ActivityResultContract<Nothing?, Boolean>() {

    override fun createIntent(context: Context, input: Nothing?): Intent {
        return Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
        // 用户同意打开蓝牙时返回 RESULT_OK
        return resultCode == Activity.RESULT_OK
    }
}
