/*
 * Runs the OR2505 connect screen against Robolectric's Bluetooth adapter. Discovery broadcasts
 * fill the device list, and each failure path replaces the list with its own message. Tapping a
 * row connects the reader and shows a progress dialog until the reply arrives. Most tests grant
 * the scan and connect permissions first, since the screen asks for them before discovery starts.
 */
package me.majiajie.rfid.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import me.majiajie.rfid.R
import me.majiajie.rfid.RFID
import me.majiajie.rfid.ReaderTestBase
import me.majiajie.rfid.bean.ConnectStatus
import me.majiajie.rfid.devices.ConnectOR2505Activity
import me.majiajie.rfid.devices.OR2505Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The connect screen finds readers and connects the one tapped.
 */
class ConnectScreenTest : ReaderTestBase() {

    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    /**
     * The int constructor of BluetoothClass is not public API, so reflection calls it with the
     * given major class.
     */
    private fun classOf(major: Int): BluetoothClass =
        BluetoothClass::class.java.getDeclaredConstructor(Int::class.java).newInstance(major)

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /**
     * Gives null while the error view is hidden, so a test can tell no error apart from an empty
     * message.
     */
    private fun error(activity: Activity): String? =
        activity.findViewById<TextView>(R.id.tv_error).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    @Test
    fun listsNamedReadersOfTheShownTypesOncePerAddressStrongestFirst() {
        grantBluetooth()
        val activity = open(ConnectOR2505Activity::class.java)
        idle()
        assertTrue(adapter.isDiscovering)

        // Five broadcasts should give two rows. The unnamed device and the phone are left out. The
        // second sighting of the first address at -30 replaces its -70, which puts Reader-A (-30)
        // ahead of Reader-B (-40).
        found(device("00:00:00:00:00:01", "Reader-A"), -70)
        found(device("00:00:00:00:00:02", "Reader-B"), -40)
        found(device("00:00:00:00:00:03", null), -20)
        found(device("00:00:00:00:00:04", "Phone").also { shadowOf(it).setBluetoothClass(classOf(BluetoothClass.Device.Major.PHONE)) }, -10)
        found(device("00:00:00:00:00:01", "Reader-A"), -30)

        val recycler = rows(activity, 2)
        assertEquals("Reader-A", text(recycler.getChildAt(0), R.id.tv_name))
        assertEquals("00:00:00:00:00:01", text(recycler.getChildAt(0), R.id.tv_mac))
        assertEquals("-30", text(recycler.getChildAt(0), R.id.tv_rssi))
        assertEquals("Reader-B", text(recycler.getChildAt(1), R.id.tv_name))

        // Once discovery has ended, pulling the list down scans again (SwipeRefreshLayout calls its
        // listener at the end of an animation that Robolectric does not draw).
        adapter.cancelDiscovery()
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.refresh)
        // mListener is the private field that holds the refresh listener; calling it directly
        // replaces the pull gesture.
        val pulled = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (pulled.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        rows(activity, 2)
        assertTrue(adapter.isDiscovering)
    }

    @Test
    fun eachFailureShowsItsMessageInsteadOfTheList() {
        // Permissions refused
        var activity = open(ConnectOR2505Activity::class.java)
        idle()
        val request = shadowOf(activity).lastRequestedPermission
        // Every entry is -1, which is PERMISSION_DENIED, so all the requested permissions are
        // refused.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { -1 })
        idle()
        assertEquals("未授权蓝牙相关权限，无法连接设备！", error(activity))
        // The error takes the list's place: the refresh layout that holds the list is no longer
        // visible.
        assertFalse(activity.findViewById<View>(R.id.refresh).visibility == View.VISIBLE)

        // Bluetooth off: the user is asked to turn it on and refuses
        grantBluetooth()
        bluetoothOn(false)
        activity = open(ConnectOR2505Activity::class.java)
        idle()
        val enable = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.action)
        // Returns RESULT_CANCELED for the enable request, as a user declining would.
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals("请打开蓝牙", error(activity))
        assertFalse(adapter.isDiscovering)

        // No Bluetooth adapter
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        activity = open(ConnectOR2505Activity::class.java)
        idle()
        assertEquals("当前设备不支持蓝牙功能！", error(activity))
    }

    /**
     * A shadow whose startDiscovery reports failure; only the next test uses it, through its
     * Config.
     */
    @Implements(BluetoothAdapter::class)
    class DiscoveryRefused : ShadowBluetoothAdapter() {
        @Implementation
        override fun startDiscovery() = false
    }

    @Test
    @Config(shadows = [DiscoveryRefused::class])
    fun discoveryThatCannotStartShowsItsMessage() {
        grantBluetooth()
        val activity = open(ConnectOR2505Activity::class.java)
        idle()
        assertEquals("无法开始扫描，请检查蓝牙是否打开", error(activity))
    }

    @Test
    fun tappingAReaderConnectsItAndClosesTheScreen() {
        // The dialog is checked before idling because the connection reply is posted to the main
        // looper, so the screen is still connecting at this point.
        val activity = connectThrough(ConnectOR2505Activity::class.java)
        assertFalse(adapter.isDiscovering)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(shows(ShadowDialog.getLatestDialog().window!!.decorView, "连接中..."))

        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(ConnectStatus.SUCCESS, OR2505Device.connectStatus.value)
        assertEquals("00:11:22:33:44:55", RFID.getConnectDeviceInfo()!!.deviceAddress)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aFailedConnectionKeepsTheListAndTheUpArrowGoesBack() {
        grantBluetooth()
        val activity = open(ConnectOR2505Activity::class.java)
        idle()
        found(device(), -50)
        val recycler = rows(activity, 1)
        // With Bluetooth off the reader's connect attempt fails, so the tap leads to the failure
        // path.
        bluetoothOn(false)
        recycler.getChildAt(0).performClick()
        idle()

        assertEquals("连接失败", ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(activity.isFinishing)
        // After the failed tap the list still holds its one row.
        assertEquals(1, rows(activity, 1).childCount)

        pressUp(activity)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
