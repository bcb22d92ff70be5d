/*
 * Runs InventoryHelper against each reader. The helper is built with a model, its host's lifecycle
 * and a 1000 ms delay. Reads feed a distinct-tag count and a per-tag hit count in the device's
 * scan result. After the delay the distinct EPCs are published as one batch and the count resets;
 * later reads are dropped until continueInventory. Virtual time is moved with idleFor, so the
 * delay passes without real waiting.
 */
package me.majiajie.rfid.helper

import android.os.Looper
import cn.manytag.rfidapi.uhf.data.KeypadStatus
import me.majiajie.rfid.ReaderTestBase
import me.majiajie.rfid.devices.OR2127Device
import me.majiajie.rfid.devices.OR2505Device
import me.majiajie.rfid.devices.RFIDDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * InventoryHelper in a host activity, with each reader.
 */
class InventoryHelperTest : ReaderTestBase() {

    private fun after(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun or2505InventoryPublishesTheEpcsOnceReadsSettle() {
        OR2505Device.connect(device())
        idle()
        val helper = InventoryHelper(RFIDDevice.OR2505, host().get().lifecycle, 1_000)

        helper.startInventory()
        assertTrue(helper.getInventoryStatus().value!!)
        or2505.readTag("E1", -50f)
        or2505.readTag("E2", -60f)
        or2505.readTag("E1", -40f)
        idle()
        assertEquals(2, helper.getInventoryNumber().value)
        assertEquals(2, OR2505Device.scanResult.value!!.first { it.epc == "E1" }.number)
        // Before the delay there is no batch: three reads give two EPCs with E1 counted twice, but
        // the data stays null.
        assertNull(helper.getInventoryData().value)

        after(1_000)
        assertEquals(listOf("E1", "E2"), helper.getInventoryData().value)
        assertEquals(0, helper.getInventoryNumber().value)

        // Reads after the result are dropped until the inventory continues.
        or2505.readTag("E3", -50f)
        after(1_000)
        assertEquals(listOf("E1", "E2"), helper.getInventoryData().value)
        helper.continueInventory()
        idle()
        // continueInventory clears the published batch, so observers see null before the next one.
        assertNull(helper.getInventoryData().value)
        or2505.readTag("E3", -50f)
        after(1_000)
        assertEquals(listOf("E3"), helper.getInventoryData().value)
        // A next batch equal to the last one is published too.
        helper.continueInventory()
        or2505.readTag("E3", -50f)
        after(1_000)
        // continueInventory had cleared the data to null, so listOf("E3") here shows that the
        // repeated batch was published again.
        assertEquals(listOf("E3"), helper.getInventoryData().value)
        // A read still on its way when the inventory continues does not bring back the last batch.
        or2505.readTag("E4", -50f)
        // readTag only posts the tag, so E4 reaches the helper after continueInventory has cleared
        // the old batch; the result holds E4 alone.
        helper.continueInventory()
        after(1_000)
        assertEquals(listOf("E4"), helper.getInventoryData().value)

        // The reader's trigger key
        or2505.pressKey(KeypadStatus.STOP)
        idle()
        assertFalse(helper.getInventoryStatus().value!!)
        or2505.pressKey(KeypadStatus.START)
        idle()
        assertTrue(helper.getInventoryStatus().value!!)

        helper.stopInventory()
        idle()
        assertFalse(helper.getInventoryStatus().value!!)
        assertNull(helper.getInventoryData().value)
        assertNull(OR2505Device.scanResult.value)
    }

    @Test
    fun or2127InventoryFollowsTheReadersRepliesAndEndsWithItsHost() {
        OR2127Device.connect(device())
        idle()
        val host = host()
        val helper = InventoryHelper(RFIDDevice.OR2127, host.get().lifecycle, 1_000)

        helper.startInventory()
        // The OR2127 only reports that inventory started in a reply posted to the main looper, so
        // the status stays false until idle.
        assertFalse(helper.getInventoryStatus().value!!)
        idle()
        assertTrue(helper.getInventoryStatus().value!!)
        or2127.readTag("T1", -50f)
        or2127.readTag("T2", -50f)
        or2127.readTag("T1", -50f)
        idle()
        assertEquals(2, helper.getInventoryNumber().value)
        assertEquals(2, OR2127Device.scanResult.value!!.first { it.epc == "T1" }.number)
        after(1_000)
        assertEquals(listOf("T1", "T2"), helper.getInventoryData().value)

        // Destroying the host ends the inventory through the lifecycle the helper was given, which
        // stops the reader and clears the scan result.
        host.pause().stop().destroy()
        idle()
        assertFalse(OR2127Device.workingStatus.value!!)
        assertNull(OR2127Device.scanResult.value)
    }
}
