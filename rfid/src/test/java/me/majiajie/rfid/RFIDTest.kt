/*
 * Checks that RFID.init, run by the base class before each test, hooks the connected reader's
 * replies into a recorded device info. It also checks that the RFID facade sends buzzer, power,
 * scan and disconnect commands only to the model that info names. The OR2127 values set on its
 * reader object should show up unchanged in the info after connecting.
 */
package me.majiajie.rfid

import me.majiajie.rfid.bean.ConnectStatus
import me.majiajie.rfid.devices.OR2127Device
import me.majiajie.rfid.devices.OR2505Device
import me.majiajie.rfid.devices.RFIDDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * RFID.init and the facade that host code calls.
 */
class RFIDTest : ReaderTestBase() {

    @Test
    fun initRegistersTheReadersRepliesForTheConnectedDevice() {
        or2127.deviceVersion = "V2.7"
        or2127.devicePower = 26
        or2127.deviceBuzzerState = 1

        OR2127Device.connect(device())
        idle()

        val info = RFID.getConnectDeviceInfo()!!
        assertEquals(RFIDDevice.OR2127, info.type)
        assertEquals("UHF-Reader", info.deviceName)
        assertEquals("00:11:22:33:44:55", info.deviceAddress)
        assertEquals("V2.7", info.version)
        assertEquals(26, info.power)
        assertTrue(info.enableBuzzer)
        assertTrue(RFID.isConnected())
    }

    @Test
    fun commandsGoToTheRecordedModelOnly() {
        // A null version from the OR2505 reader is recorded as the text "Unknow".
        or2505.deviceSetting.version = null
        or2127.devicePower = 30
        or2127.deviceBuzzerState = 1
        OR2505Device.connect(device())
        idle()
        assertEquals("Unknow", RFID.getConnectDeviceInfo()!!.version)

        RFID.enableBuzzer(false)
        RFID.changePower(12)
        idle()
        assertFalse(or2505.deviceSetting.isSound)
        assertEquals(12, or2505.deviceSetting.power)
        assertFalse(RFID.getConnectDeviceInfo()!!.enableBuzzer)
        assertEquals(12, RFID.getConnectDeviceInfo()!!.power)
        // The OR2127 reader is left at 1 and 30, so the commands reached only the connected
        // OR2505.
        assertEquals(1, or2127.deviceBuzzerState)
        assertEquals(30, or2127.devicePower)

        RFID.startScan()
        assertTrue(OR2505Device.workingStatus.value!!)

        RFID.disconnect()
        idle()
        assertEquals(ConnectStatus.DISCONNECT, OR2505Device.connectStatus.value)
        assertFalse(OR2505Device.workingStatus.value!!)
        assertNull(RFID.getConnectDeviceInfo())
        assertFalse(RFID.isConnected())
    }

    @Test
    fun withNoDeviceRecordedTheFacadeDoesNothing() {
        OR2505Device.connect(device())
        idle()
        // Disconnecting through the facade drops the recorded device, so every later facade call
        // has no model to go to.
        RFID.disconnect()
        // These values are set after the disconnect and must survive; any call that still reached
        // the reader would overwrite them.
        or2505.deviceSetting.power = 30
        or2505.deviceSetting.isSound = true

        RFID.enableBuzzer(false)
        RFID.changePower(8)
        RFID.startScan()
        RFID.disconnect()
        idle()

        assertTrue(or2505.deviceSetting.isSound)
        assertEquals(30, or2505.deviceSetting.power)
        assertFalse(OR2505Device.workingStatus.value!!)
        assertNull(RFID.getConnectDeviceInfo())
    }
}
