/*
 * Drives the settings screen against an OR2127 reader connected through its device object. The
 * screen shows the reader's recorded name, address, model, firmware and settings, and sends switch
 * and seek-bar changes to the reader. Its two ways out decide whether scanning resumes. Each test
 * connects first, then idles the main looper so the reader's queued replies land, and only then
 * opens the screen.
 */
package me.majiajie.rfid

import android.app.Activity
import android.view.View
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.TextView
import me.majiajie.rfid.bean.ConnectStatus
import me.majiajie.rfid.devices.OR2127Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The settings screen that a connection opens.
 */
class RFIDSettingActivityTest : ReaderTestBase() {

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /**
     * Connects the shared test device and idles so the connection and the version, power and
     * buzzer replies are recorded before the screen reads them.
     */
    private fun connectOr2127(): RFIDSettingActivity {
        OR2127Device.connect(device())
        idle()
        return open(RFIDSettingActivity::class.java)
    }

    @Test
    fun showsTheConnectedReaderAndSendsItsChanges() {
        or2127.deviceVersion = "V2.5"
        or2127.devicePower = 20
        or2127.deviceBuzzerState = 1
        val screen = connectOr2127()

        assertEquals("UHF-Reader", text(screen, R.id.tv_name))
        assertEquals("00:11:22:33:44:55", text(screen, R.id.tv_address))
        assertEquals("OR2127", text(screen, R.id.tv_type))
        assertEquals("固件版本：V2.5", text(screen, R.id.tv_version))
        val switch = screen.findViewById<CompoundButton>(R.id.switch_audio)
        val seekBar = screen.findViewById<SeekBar>(R.id.seek_bar_gl)
        assertTrue(switch.isChecked)
        // The seek bar counts up from 5 dBm, so power 20 appears as progress 15, and moving it to
        // 20 below reads 25dBm.
        assertEquals(15, seekBar.progress)
        assertEquals("20dBm", text(screen, R.id.tv_gl))

        switch.performClick()
        seekBar.progress = 20
        assertEquals("25dBm", text(screen, R.id.tv_gl))
        // The test ends the drag itself through the stop-tracking callback, which is where the
        // screen is expected to send the new power; setting the progress only changed the label.
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        assertEquals(0, or2127.deviceBuzzerState)
        assertEquals(25, or2127.devicePower)

        screen.findViewById<View>(R.id.btn_disconnect).performClick()
        idle()
        assertEquals(ConnectStatus.DISCONNECT, OR2127Device.connectStatus.value)
        assertNull(RFID.getConnectDeviceInfo())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun backResumesScanningAndTheUpArrowDoesNot() {
        var screen = connectOr2127()
        // Leaving by the up arrow keeps scanning stopped, while the screen's back button below
        // starts it again.
        pressUp(screen)
        idle()
        assertTrue(screen.isFinishing)
        assertFalse(OR2127Device.workingStatus.value!!)

        screen = open(RFIDSettingActivity::class.java)
        screen.findViewById<View>(R.id.btn_back).performClick()
        idle()
        assertTrue(screen.isFinishing)
        assertTrue(OR2127Device.workingStatus.value!!)
    }

    @Test
    fun withNoDeviceRecordedShowsTheFallbacks() {
        val screen = open(RFIDSettingActivity::class.java)
        // With nothing recorded the bar sits at 0, which the 5 dBm offset shows as 5dBm.
        assertEquals("5dBm", text(screen, R.id.tv_gl))
        assertEquals(0, screen.findViewById<SeekBar>(R.id.seek_bar_gl).progress)
    }
}
