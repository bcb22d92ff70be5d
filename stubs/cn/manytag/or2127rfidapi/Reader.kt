/*
 * Stand-in in stubs/ for the OR2127 reader's SDK (a device that can't be had here): a plain
 * replacement that lets the library's code run, written from its callers, not the maker's code.
 */
package cn.manytag.or2127rfidapi

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.os.Handler
import android.os.Looper
import cn.manytag.or2127rfidapi.ble.data.BleDevice
import cn.manytag.or2127rfidapi.uhf.data.InventoryTag
import cn.manytag.or2127rfidapi.uhf.listen.OnConnStatus

/**
 * The reader keeps its settings in memory; each get* answers the stored value through the listener
 * set for it, and startInventory / stopInventory answer through [setOnOperation] (4 and 5, status
 * 0). Every answer arrives on the main thread, after the call returns. [readTag] is the device's
 * side: a tag in the field.
 */
class Reader private constructor() {

    companion object {
        private val instance = Reader()

        @JvmStatic
        fun getInstance(): Reader = instance
    }

    /**
     * What the reader holds.
     */
    var deviceVersion = "V2.0"
    var deviceBuzzerState = 1
    var devicePower = 30
    var deviceInventoryArea = 0

    private var inventoryListener: ((InventoryTag) -> Unit)? = null
    private var buzzerStateListener: ((Int) -> Unit)? = null
    private var powerListener: ((Int) -> Unit)? = null
    private var inventoryAreaListener: ((Int) -> Unit)? = null
    private var versionListener: ((String) -> Unit)? = null
    private var operationListener: ((Int, Int) -> Unit)? = null

    private var connection: OnConnStatus? = null
    private var inventory = false

    private fun answer(action: () -> Unit) {
        if (connection != null) {
            Handler(Looper.getMainLooper()).post(action)
        }
    }

    fun init(application: Application) {
        // Nothing to prepare: the stand-in reaches the reader through the Bluetooth adapter.
    }

    fun setInventory(listener: (InventoryTag) -> Unit) {
        inventoryListener = listener
    }

    fun setOnBuzzerState(listener: (Int) -> Unit) {
        buzzerStateListener = listener
    }

    fun setOnPower(listener: (Int) -> Unit) {
        powerListener = listener
    }

    fun setOnInventoryArea(listener: (Int) -> Unit) {
        inventoryAreaListener = listener
    }

    fun setOnDeviceVersions(listener: (String) -> Unit) {
        versionListener = listener
    }

    fun setOnOperation(listener: (Int, Int) -> Unit) {
        operationListener = listener
    }

    /**
     * Drops the listeners of the setOn* calls; the inventory listener of [setInventory] stays.
     */
    fun removeListening() {
        buzzerStateListener = null
        powerListener = null
        inventoryAreaListener = null
        versionListener = null
        operationListener = null
    }

    /**
     * Succeeds when the Bluetooth adapter is there and on; the reader cannot be reached otherwise.
     */
    fun connect(device: BleDevice, listener: OnConnStatus) {
        val reachable = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true
        Handler(Looper.getMainLooper()).post {
            if (reachable) {
                connection = listener
                listener.connSuccess()
            } else {
                listener.connFail()
            }
        }
    }

    fun closeDevice() {
        val listener = connection ?: return
        inventory = false
        answer { listener.disConnected() }
        connection = null
    }

    fun startInventory() {
        inventory = connection != null
        answer { operationListener?.invoke(4, 0) }
    }

    fun stopInventory() {
        inventory = false
        answer { operationListener?.invoke(5, 0) }
    }

    fun setPower(power: Int) {
        devicePower = power
    }

    fun setBuzzerState(state: Int) {
        deviceBuzzerState = state
    }

    fun setInventoryArea(area: Int) {
        deviceInventoryArea = area
    }

    fun getPower() {
        val power = devicePower
        answer { powerListener?.invoke(power) }
    }

    fun getBuzzerState() {
        val state = deviceBuzzerState
        answer { buzzerStateListener?.invoke(state) }
    }

    fun getInventoryArea() {
        val area = deviceInventoryArea
        answer { inventoryAreaListener?.invoke(area) }
    }

    fun getVersion() {
        val version = deviceVersion
        answer { versionListener?.invoke(version) }
    }

    /**
     * Device side: a tag in the field, read while inventory runs.
     */
    fun readTag(epc: String, rssi: Float) {
        if (inventory) {
            answer { inventoryListener?.invoke(InventoryTag(epc, rssi)) }
        }
    }
}
