package me.majiajie.rfid

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Looper
import me.majiajie.rfid.devices.OR2127Device
import me.majiajie.rfid.devices.OR2505Device
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts each test as a host app would: RFID.init, Bluetooth on, and no reader left connected by
 * an earlier test (the readers are process-wide objects).
 */
@RunWith(RobolectricTestRunner::class)
abstract class ReaderTestBase {

    protected val app: Application = RuntimeEnvironment.getApplication()

    protected val or2505 = cn.manytag.rfidapi.Reader.getInstance()

    protected val or2127 = cn.manytag.or2127rfidapi.Reader.getInstance()

    @Before
    fun startHost() {
        RFID.init(app)
        bluetoothOn(true)
        OR2505Device.disconnect()
        OR2127Device.disconnect()
        RFID.disconnect()
        OR2505Device.clearScanResult()
        OR2127Device.clearScanResult()
        idle()
    }

    protected fun bluetoothOn(on: Boolean) = shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on)

    protected fun device(mac: String = "00:11:22:33:44:55", name: String? = "UHF-Reader"): BluetoothDevice =
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).also { shadowOf(it).setName(name) }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
