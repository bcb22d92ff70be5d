/*
 * Shows the model-picking sheet in a host activity and follows both outcomes. A successful result
 * from the connect screen makes the host open the settings screen and removes the sheet. A
 * cancelled result leaves the sheet up until its cancel button is pressed. The connect screen's
 * result is handed back to the host by hand with receiveResult, since the two activities are built
 * separately.
 */
package me.majiajie.rfid.helper

import android.app.Activity
import android.view.View
import me.majiajie.rfid.R
import me.majiajie.rfid.RFIDSettingActivity
import me.majiajie.rfid.ReaderTestBase
import me.majiajie.rfid.devices.ConnectOR2127Activity
import me.majiajie.rfid.devices.ConnectOR2505Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Picking the reader's model and opening its connect screen.
 */
class SelectRFIDDeviceToConnectDialogTest : ReaderTestBase() {

    /**
     * These are lazy, so the host and the sheet are first built when a test touches them, after
     * startHost has run.
     */
    private val host by lazy { host().get() }

    private val sheet by lazy {
        SelectRFIDDeviceToConnectDialog().also {
            it.show(host.supportFragmentManager, "select")
            idle()
        }
    }

    private fun view(id: Int) = sheet.requireDialog().findViewById<View>(id)

    @Test
    fun pickingOr2127AndConnectingOpensTheSettingsScreen() {
        // OR2505 is selected at first; the chosen model is marked by its image having a
        // background.
        assertNotNull(view(R.id.img_or2505).background)
        assertNull(view(R.id.img_or2127).background)
        view(R.id.img_or2127).performClick()
        assertNull(view(R.id.img_or2505).background)
        assertNotNull(view(R.id.img_or2127).background)

        view(R.id.btn_ok).performClick()
        val connect = shadowOf(host).nextStartedActivityForResult
        assertEquals(ConnectOR2127Activity::class.java.name, connect.intent.component!!.className)
        val screen = connectThrough(ConnectOR2127Activity::class.java, connect.intent)
        idle()
        assertTrue(screen.isFinishing)
        // Passes the connect screen's own result code, RESULT_OK after the connection, to the
        // host's pending request.
        shadowOf(host).receiveResult(connect.intent, shadowOf(screen).resultCode, null)
        idle()

        assertEquals(RFIDSettingActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        assertNull(host.supportFragmentManager.findFragmentByTag("select"))
    }

    @Test
    fun backFromTheConnectScreenKeepsTheSheetAndCancelClosesIt() {
        view(R.id.btn_ok).performClick()
        val connect = shadowOf(host).nextStartedActivityForResult
        assertEquals(ConnectOR2505Activity::class.java.name, connect.intent.component!!.className)
        // Cleared so that the null check below sees only activities started after the cancelled
        // result.
        shadowOf(host).clearNextStartedActivities()
        grantBluetooth()
        val screen = open(ConnectOR2505Activity::class.java, connect.intent)
        screen.onBackPressedDispatcher.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        shadowOf(host).receiveResult(connect.intent, shadowOf(screen).resultCode, null)
        idle()

        assertNull(shadowOf(host).nextStartedActivity)
        assertTrue(sheet.requireDialog().isShowing)
        view(R.id.btn_cancel).performClick()
        idle()
        assertNull(host.supportFragmentManager.findFragmentByTag("select"))
        assertFalse(sheet.isAdded)
    }
}
