/*
 * Process-wide controller for the OR2127 reader SDK. It exposes connect status, scanned tags, a
 * working flag and reader settings as LiveData. init must run first: it sets up the Reader
 * singleton and registers the inventory callback. A successful connect registers the setting
 * callbacks and then requests every setting. Each reply lands in a private on* handler and is
 * merged into deviceInfo. Failure or disconnect removes the listeners and resets the working flag
 * and the info to defaults.
 */
package me.majiajie.rfid.devices

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothDevice

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import cn.manytag.or2127rfidapi.Reader
import cn.manytag.or2127rfidapi.ble.data.BleDevice
import cn.manytag.or2127rfidapi.uhf.data.InventoryTag
import cn.manytag.or2127rfidapi.uhf.listen.OnConnStatus

import me.majiajie.rfid.RFID
import me.majiajie.rfid.bean.ConnectStatus
import me.majiajie.rfid.bean.RFIDTag

object OR2127Device : RFIDDeviceController {

    private val _deviceInfo = MutableLiveData<OR2127Info>()
    private val _working = MutableLiveData<Boolean>(false)
    private val _scanResult = MutableLiveData<List<RFIDTag>>()
    private val _connectStatus = MutableLiveData<ConnectStatus>()

    fun init(application: Application) {
        Reader.getInstance().init(application)
        Reader.getInstance().setInventory(::onInventoryTag)
    }

    /**
     * Stays false before the first connect, because the status is still null.
     */
    override fun isConnect(): Boolean = _connectStatus.value == ConnectStatus.SUCCESS

    @SuppressLint("MissingPermission")
    override fun connect(device: BluetoothDevice) {
        // Uses setValue, which LiveData allows only on the main thread. The SDK callbacks below
        // write the same way, so they must arrive on the main thread too.
        _connectStatus.value = ConnectStatus.CONNECTING
        // This is recorded before the outcome is known, so it is set even when the connection
        // fails.
        RFID.setConnectDeviceInfo(RFIDDevice.OR2127, device)
        Reader.getInstance().connect(BleDevice(device), object : OnConnStatus {
            override fun connSuccess() {
                // Listeners must be registered before refreshSettingInfo, or the replies to its
                // requests would be missed.
                startListener()
                refreshSettingInfo()
                _connectStatus.value = ConnectStatus.SUCCESS
            }

            override fun connFail() {
                // The defaults replace the old settings, so a dropped link shows no stale values.
                Reader.getInstance().removeListening()
                _working.value = false
                _deviceInfo.value = OR2127Info()
                _connectStatus.value = ConnectStatus.FAIL
            }

            override fun disConnected() {
                Reader.getInstance().removeListening()
                _working.value = false
                _deviceInfo.value = OR2127Info()
                _connectStatus.value = ConnectStatus.DISCONNECT
            }
        })
    }

    /**
     * Registration must happen before any get request whose reply should update deviceInfo.
     */
    internal fun startListener() {
        Reader.getInstance().setOnBuzzerState(::onBuzzerState)
        Reader.getInstance().setOnPower(::onPower)
        Reader.getInstance().setOnInventoryArea(::onInventoryArea)
        Reader.getInstance().setOnDeviceVersions(::onDeviceVersions)
        Reader.getInstance().setOnOperation(::onOperation)
    }

    override val connectStatus: LiveData<ConnectStatus> get() = _connectStatus

    override val scanResult: LiveData<List<RFIDTag>> get() = _scanResult

    override val workingStatus: LiveData<Boolean> get() = _working

    override fun startScan() {
        Reader.getInstance().startInventory()
    }

    override fun stopScan() {
        Reader.getInstance().stopInventory()
    }

    override fun clearScanResult() {
        // onInventoryTag treats null as an empty list, so the next read starts a fresh list.
        _scanResult.value = null
    }

    val deviceInfo: LiveData<OR2127Info>
        get() = _deviceInfo

    /**
     * The values are sent, and then all four are read back, so deviceInfo shows what the reader
     * reports rather than what was requested.
     */
    fun changeSetting(power: Int, buzzerState: Boolean, inventoryArea: Int) {
        Reader.getInstance().setPower(power)
        // 1 means on and 0 means off; onBuzzerState counts only 1 as enabled.
        Reader.getInstance().setBuzzerState(if (buzzerState) 1 else 0)
        Reader.getInstance().setInventoryArea(inventoryArea)
        refreshSettingInfo()
    }

    fun changeBuzzerState(buzzerState: Boolean) {
        Reader.getInstance().setBuzzerState(if (buzzerState) 1 else 0)
        Reader.getInstance().getBuzzerState()
    }

    fun changePower(power: Int) {
        Reader.getInstance().setPower(power)
        Reader.getInstance().getPower()
    }

    fun refreshSettingInfo() {
        Reader.getInstance().getPower()
        Reader.getInstance().getBuzzerState()
        Reader.getInstance().getInventoryArea()
        Reader.getInstance().getVersion()
    }

    fun disconnect() {
        // Inventory is stopped before the device is closed.
        stopScan()
        Reader.getInstance().closeDevice()
    }

    // Adds a newly seen tag or bumps the read count of an already known EPC
    private fun onInventoryTag(tag: InventoryTag) {
        // The list is copied, so the list observers already hold is never changed in place.
        val tagList: ArrayList<RFIDTag> = ArrayList(_scanResult.value ?: listOf())
        tagList.indexOfFirst { it.epc == tag.epc }.let {
            if (it < 0) {
                tagList.add(RFIDTag(tag.epc, tag.rssi, 1))
            } else {
                val old = tagList[it]
                // Only the count changes. For example, a second read of an EPC first seen at rssi
                // -60 gives number 2, and rssi stays -60.
                tagList[it] = old.copy(number = old.number + 1)
            }
        }
        // Set at once, like the other replies: a posted list lets the next read build on the old one.
        _scanResult.value = tagList
    }

    private fun onBuzzerState(state: Int) {
        val enableBuzzer = state == 1
        // Each reply updates only its own field. If no info exists yet, for example when a power
        // reply of 20 comes first, the result is OR2127Info(power = 20) with the other fields at
        // their defaults.
        _deviceInfo.value = _deviceInfo.value?.copy(enableBuzzer = enableBuzzer) ?: OR2127Info(enableBuzzer = enableBuzzer)
    }

    private fun onPower(power: Int) {
        _deviceInfo.value = _deviceInfo.value?.copy(power = power) ?: OR2127Info(power = power)
    }

    private fun onInventoryArea(inventoryArea: Int) {
        _deviceInfo.value = _deviceInfo.value?.copy(inventoryArea = inventoryArea) ?: OR2127Info(inventoryArea = inventoryArea)
    }

    private fun onDeviceVersions(version: String) {
        _deviceInfo.value = _deviceInfo.value?.copy(version = version) ?: OR2127Info(version = version)
    }

    private fun onOperation(operationType: Int, status: Int) {
        when (operationType) {
            // Only operation types 4 and 5 change the flag. Type 4 sets working when status is 0,
            // type 5 sets it when status is non-zero, and any other type leaves the flag
            // unchanged.
            4 -> _working.value = status == 0
            5 -> _working.value = status != 0
        }
    }
}
