/*
 * Gives every Robolectric test the start a host app would have, plus the tools to drive the
 * library's screens. Setup runs RFID.init, turns the shadow Bluetooth adapter on, and disconnects
 * and clears both process-wide readers so no state carries over between tests. Teardown destroys
 * every screen opened through open or host. The helpers imitate what the system and the user do:
 * granting permissions, broadcasting discovered devices, waiting for list rows and tapping through
 * to a connection.
 */
package me.majiajie.rfid

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import me.majiajie.rfid.devices.OR2127Device
import me.majiajie.rfid.devices.OR2505Device
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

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
        // The device objects are singletons, so a reader connected by an earlier test must be
        // closed here. RFID.disconnect then clears what the facade recorded, and idle lets the
        // queued disconnect replies run.
        OR2505Device.disconnect()
        OR2127Device.disconnect()
        RFID.disconnect()
        OR2505Device.clearScanResult()
        OR2127Device.clearScanResult()
        idle()
    }

    private val opened = ArrayList<ActivityController<*>>()

    /**
     * Opens a screen as the system would; [closeScreens] destroys it after the test, so that it stops
     * observing the process-wide readers.
     */
    protected fun <T : Activity> open(screen: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(screen, intent).also { opened += it }.setup().get()

    /**
     * A host app's activity, in the library's theme.
     */
    protected fun host(): ActivityController<AppCompatActivity> =
        Robolectric.buildActivity(AppCompatActivity::class.java).also {
            opened += it
            it.get().setTheme(R.style.RFIDTheme)
        }.setup()

    @After
    fun closeScreens() {
        // Screens a test has already destroyed itself, as the inventory test does with its host,
        // are left alone.
        opened.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    }

    protected fun bluetoothOn(on: Boolean) = shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on)

    /**
     * The default address and name are the ones the tests assert against later; pass null as the
     * name for an unnamed device.
     */
    protected fun device(mac: String = "00:11:22:33:44:55", name: String? = "UHF-Reader"): BluetoothDevice =
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).also { shadowOf(it).setName(name) }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    protected fun shows(view: View, text: String) =
        ArrayList<View>().also { view.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

    /**
     * Taps the up arrow of the screen's toolbar.
     */
    protected fun pressUp(screen: Activity) {
        // The toolbar's navigation button is its only ImageButton child; single throws if there is
        // none or more than one.
        val toolbar = screen.findViewById<ViewGroup>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.single { it is ImageButton }.performClick()
    }

    protected fun grantBluetooth() =
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    /**
     * What the system broadcasts while discovering: a device found, with its signal.
     */
    protected fun found(device: BluetoothDevice, rssi: Short) = app.sendBroadcast(
        Intent(BluetoothDevice.ACTION_FOUND)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_RSSI, rssi)
    )

    /**
     * The device list once it shows [count] rows (its diff runs off the main thread).
     */
    protected fun rows(activity: Activity, count: Int): RecyclerView {
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        // Runs at most 200 rounds. Each round moves the main looper 20 ms ahead, 4 s in all, and
        // sleeps 5 ms so the background diff can post its result.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Both counts must match, because the adapter can know the rows before the
            // RecyclerView has laid them out as children.
            if (recycler.adapter!!.itemCount == count && recycler.childCount == count) return recycler
            Thread.sleep(5)
        }
        throw AssertionError("${recycler.adapter!!.itemCount} rows, not $count")
    }

    /**
     * A connect screen as the host opens it, with a reader found and its row tapped.
     */
    protected fun <T : Activity> connectThrough(screen: Class<T>, intent: Intent? = null): T {
        grantBluetooth()
        val activity = open(screen, intent)
        idle()
        // The found reader is the default device, so a later connection records its address.
        found(device(), -50)
        rows(activity, 1).getChildAt(0).performClick()
        return activity
    }
}
