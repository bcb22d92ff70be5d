/*
 * Opens each reader's settings bottom sheet in a host activity. The OR2127 sheet is filled from
 * the values the connected reader reports. On save it writes the changes to the reader, records
 * them in OR2127Device.deviceInfo and dismisses itself. The OR2505 sheet is only checked to open
 * with its layout.
 */
package me.majiajie.rfid.devices

import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import me.majiajie.rfid.R
import me.majiajie.rfid.ReaderTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The two readers' settings sheets.
 */
class SettingDialogsTest : ReaderTestBase() {

    @Test
    fun or2127SheetShowsTheReadersSettingsAndSavesChanges() {
        or2127.deviceVersion = "V2.3"
        or2127.devicePower = 22
        or2127.deviceBuzzerState = 0
        or2127.deviceInventoryArea = 1
        OR2127Device.connect(device())
        idle()
        val sheet = OR2127SettingDialog()
        sheet.show(host().get().supportFragmentManager, "or2127")
        idle()

        val dialog = sheet.requireDialog()
        val switch = dialog.findViewById<CompoundButton>(R.id.switch_sound)
        val seekBar = dialog.findViewById<SeekBar>(R.id.seek_bar)
        val gl = dialog.findViewById<TextView>(R.id.tv_gl)
        assertEquals("V2.3", dialog.findViewById<TextView>(R.id.tv_version).text.toString())
        assertFalse(switch.isChecked)
        // This uses the same 5 dBm offset as the settings screen: power 22 is progress 17, and
        // progress 10 below reads 15dBm.
        assertEquals(17, seekBar.progress)
        assertEquals("22dBm", gl.text.toString())
        // Inventory area 1 selects the EPC+TID button; choosing EPC below saves area 0.
        assertEquals(R.id.radio_epc_tid, dialog.findViewById<RadioGroup>(R.id.radio_group).checkedRadioButtonId)

        switch.performClick()
        seekBar.progress = 10
        assertEquals("15dBm", gl.text.toString())
        dialog.findViewById<CompoundButton>(R.id.radio_epc).performClick()
        dialog.findViewById<TextView>(R.id.btn_save).performClick()
        idle()

        assertEquals(15, or2127.devicePower)
        assertEquals(1, or2127.deviceBuzzerState)
        assertEquals(0, or2127.deviceInventoryArea)
        // The recorded info takes version, buzzer, power and area in that order; buzzer state 1 is
        // recorded as true.
        assertEquals(OR2127Info("V2.3", true, 15, 0), OR2127Device.deviceInfo.value)
        assertFalse(sheet.isAdded)
    }

    @Test
    fun or2505SheetOpensWithItsLayout() {
        val sheet = OR2505SettingDialog()
        sheet.show(host().get().supportFragmentManager, "or2505")
        idle()

        val dialog = sheet.requireDialog()
        assertTrue(dialog is BottomSheetDialog && dialog.isShowing)
        assertTrue(shows(dialog.window!!.decorView, "OR2505"))
    }
}
