/*
 * Abstract base activity for the Bluetooth connect screen: onCreate loads the layout and installs
 * the toolbar as the action bar with an up arrow, and onOptionsItemSelected sends that arrow to
 * back navigation. It answers the devices fragment callback and gives subclasses showLoading and
 * hideLoading over one lazily created dialog helper.
 */
package me.majiajie.rfid.bluetooth

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import me.majiajie.abase.ui.dialog.LoadingDialogHelper
import me.majiajie.rfid.R

abstract class ConnectBluetoothDeviceActivity : AppCompatActivity(), BluetoothDevicesFragment.BluetoothDevicesCallback {

    /**
     * Lazy, so findViewById first runs in onCreate after setContentView has loaded the layout that
     * holds the toolbar.
     */
    private val mToolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }

    private val mLoadingDialogHelper: LoadingDialogHelper by lazy { LoadingDialogHelper(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.rfid_connect_bluetooth_activity)

        setSupportActionBar(mToolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * 返回显示的蓝牙设备类型
     */
    override fun getShowBluetoothDeviceType(): List<BluetoothMajorDeviceType> {
        // Subclasses see only uncategorized devices unless they override this.
        return listOf(BluetoothMajorDeviceType.UNCATEGORIZED)
    }

    fun showLoading(msg: String) {
        mLoadingDialogHelper.showLoading(msg)
    }

    fun hideLoading() {
        mLoadingDialogHelper.hideLoading()
    }

}
