/*
 * Wraps the runtime-permission dialog as an activity-result contract that answers one Boolean:
 * whether every Bluetooth permission the running Android version needs is granted.
 * getSynchronousResult skips the dialog when all are already held. Otherwise createIntent launches
 * the standard multiple-permissions request and parseResult collapses the per-permission results
 * into one value.
 */
package me.majiajie.rfid.bluetooth

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContract.SynchronousResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/**
 * 申请蓝牙权限 contract
 */
class RequestBluetoothPermission : ActivityResultContract<Nothing?, Boolean>() {

    /**
     * Picks the set by SDK level. Android 9 and below asks for the legacy Bluetooth permissions
     * plus coarse location, Android 10 and 11 swap in fine location, and Android 12 and later ask
     * for BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Lazy, so the list is built once per contract
     * instance.
     */
    private val mBluetoothPermissions: Array<String> by lazy {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        }
    }

    /**
     * Reuses the action and extra that RequestMultiplePermissions uses, so the system permission
     * activity handles the request.
     */
    override fun createIntent(context: Context, input: Nothing?): Intent {
        return Intent(ActivityResultContracts.RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS)
            .putExtra(
                ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS,
                mBluetoothPermissions
            )
    }

    /**
     * Returns false when the request is cancelled, when no intent comes back or when the grant
     * array is absent.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
        if (resultCode != Activity.RESULT_OK) {
            return false
        }

        if (intent == null) {
            return false
        }

        val grantResults =
            intent.getIntArrayExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS) ?: return false

        // 所有权限是否都授予成功
        return grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * Returning null means the dialog must be launched. True is returned without any UI only when
     * every permission in the set is already granted.
     */
    override fun getSynchronousResult(
        context: Context,
        input: Nothing?
    ): SynchronousResult<Boolean>? {

        val granted = mBluetoothPermissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

        return if (granted) SynchronousResult(true) else null
    }
}
