/*
 * Base screen for picking a Bluetooth reader. It inflates the connect layout, makes the toolbar an
 * action bar with an up arrow, lists only uncategorized devices, and lets subclasses show or hide
 * one shared loading dialog.
 */
package me.majiajie.rfid.bluetooth

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import me.majiajie.abase.ui.dialog.LoadingDialogHelper
import me.majiajie.rfid.R

/**
 * Subclasses supply the remaining fragment callbacks.
 */
abstract class ConnectBluetoothDeviceActivity : AppCompatActivity(),
    BluetoothDevicesFragment.BluetoothDevicesCallback {

    /**
     * Looked up lazily on first use, so it must not be read before setContentView in onCreate has
     * inflated the layout.
     */
    private val mToolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }

    /**
     * Built on the first showLoading or hideLoading call, then reused by both.
     */
    private val mLoadingDialogHelper by lazy { LoadingDialogHelper(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rfid_connect_bluetooth_activity)

        // Comes after setContentView so the toolbar lookup can find the view.
        setSupportActionBar(mToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button behaves like back.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * 需要显示的蓝牙设备类型
     *
     * 默认使用 [BluetoothMajorDeviceType.UNCATEGORIZED]
     */
    override fun getShowBluetoothDeviceType(): List<BluetoothMajorDeviceType> =
        listOf(BluetoothMajorDeviceType.UNCATEGORIZED)

    fun showLoading(msg: String) {
        mLoadingDialogHelper.showLoading(msg)
    }

    fun hideLoading() {
        mLoadingDialogHelper.hideLoading()
    }
}
