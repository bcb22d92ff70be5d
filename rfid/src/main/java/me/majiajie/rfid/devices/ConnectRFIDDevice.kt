/*
 * Activity result contract that opens the connect screen for the requested reader model and
 * reports whether that screen ended connected.
 */
package me.majiajie.rfid.devices

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.activity.result.contract.ActivityResultContract

class ConnectRFIDDevice : ActivityResultContract<RFIDDevice, Boolean>() {
    override fun createIntent(context: Context, input: RFIDDevice): Intent {
        // Each supported model needs its own branch here.
        val activity = when (input) {
            RFIDDevice.OR2505 -> ConnectOR2505Activity::class.java
            RFIDDevice.OR2127 -> ConnectOR2127Activity::class.java
        }
        return Intent(context, activity)
    }

    /**
     * The returned intent is ignored. Leaving with back gives a canceled result, which returns
     * false.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Boolean = resultCode == Activity.RESULT_OK
}
