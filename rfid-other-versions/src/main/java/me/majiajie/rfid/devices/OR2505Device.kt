/*
 * Singleton with the same controller role for the OR2505 reader through a different SDK. init
 * registers the keypad, setting and tag callbacks. The keypad drives working, each setting reply
 * replaces the whole OR2505Setting, and tag reads are merged by EPC as on OR2127. Unlike OR2127,
 * startScan and stopScan set working themselves before sending the command, and startScan first
 * switches the working mode to RFID.
 */
package me.majiajie.rfid.devices

import android.app.Application
import android.bluetooth.BluetoothDevice
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cn.manytag.rfidapi.Reader
import cn.manytag.rfidapi.ble.data.BleDevice
import cn.manytag.rfidapi.uhf.data.KeypadStatus
import cn.manytag.rfidapi.uhf.data.WorkingModeType
import cn.manytag.rfidapi.uhf.listen.OnConnStatus
import me.majiajie.rfid.RFID
import me.majiajie.rfid.bean.ConnectStatus
import me.majiajie.rfid.bean.RFIDTag

/**
 * OR2505设备控制
 */
object OR2505Device : RFIDDeviceController {

    // 盘存工作状态
    internal val working = MutableLiveData(false)

    // 扫描结果
    private val scanResult = MutableLiveData<List<RFIDTag>>()

    // 设备设置
    private val setting = MutableLiveData<OR2505Setting>()

    // 当前连接状态
    internal val connectStatus = MutableLiveData<ConnectStatus>()

    /**
     * 设备设置
     */
    val settingInfo: LiveData<OR2505Setting> get() = setting

    fun init(application: Application) {
        Reader.getInstance().init(application)
        Reader.getInstance().setKeypad {
            // A keypad START sets working true; any other keypad status sets it false.
            working.value = it == KeypadStatus.START
        }
        Reader.getInstance().setSetting {
            // Builds a new OR2505Setting from each reply, replacing the previous value instead of
            // merging into it.
            setting.value = OR2505Setting(it)
        }
        Reader.getInstance().setTagInventory {
            // Same counting as OR2127: a new EPC is added with number 1, and a repeat increments
            // number and keeps its first rssi.
            val list = ArrayList(scanResult.value ?: emptyList())
            val oldIndex = list.indexOfFirst { old -> old.epc == it.epc }

            if (oldIndex < 0) {
                list.add(
                    RFIDTag(
                        epc = it.epc,
                        rssi = it.rssi,
                        number = 1
                    )
                )
            } else {
                val old = list[oldIndex]
                list[oldIndex] = old.copy(number = old.number + 1)
            }

            // Set directly, like the update on OR2127.
            scanResult.value = list
        }
    }

    override fun isConnect(): Boolean {
        // Only SUCCESS counts; a null status before any connect gives false.
        return connectStatus.value == ConnectStatus.SUCCESS
    }

    override fun connect(device: BluetoothDevice) {
        connectStatus.value = ConnectStatus.CONNECTING
        RFID.setConnectDeviceInfo(RFIDDevice.OR2505, device)
        Reader.getInstance().connect(BleDevice(device), object : OnConnStatus {
            override fun connSuccess() {
                // The setting queries are issued before observers see SUCCESS.
                refreshSettingInfo()
                connectStatus.value = ConnectStatus.SUCCESS
            }

            override fun connFail() {
                // Clears working on failure or disconnect, so no inventory still shows as running.
                working.value = false
                connectStatus.value = ConnectStatus.FAIL
            }

            override fun disConnected() {
                working.value = false
                connectStatus.value = ConnectStatus.DISCONNECT
            }
        })
    }

    override fun getConnectStatus(): LiveData<ConnectStatus> = connectStatus

    override fun getScanResult(): LiveData<List<RFIDTag>> = scanResult

    override fun getWorkingStatus(): LiveData<Boolean> = working

    override fun startScan() {
        // working is set before any reply arrives; a later keypad callback can overwrite it.
        working.value = true
        // The mode is set to RFID before inventory starts, so the scan runs in RFID mode.
        Reader.getInstance().setWorkingMode(WorkingModeType.RFID)
        Reader.getInstance().startInventory()
    }

    override fun stopScan() {
        working.value = false
        Reader.getInstance().stopInventory()
    }

    override fun clearScanResult() {
        // Null rather than an empty list; the tag callback treats null as empty.
        scanResult.value = null
    }

    /**
     * 设置蜂鸣器状态
     */
    fun changeBuzzerState(buzzerState: Boolean) {
        // Sends the new sound mode, then queries it again.
        Reader.getInstance().setSonudMode(buzzerState)
        Reader.getInstance().getSonudMode()
    }

    /**
     * 设置功率
     */
    fun changePower(power: Int) {
        Reader.getInstance().setPower(power)
        Reader.getInstance().getPower()
    }

    /**
     * 刷新设备信息
     */
    fun refreshSettingInfo() {
        // Sends seven queries in this order and no setters, so it only reads state.
        Reader.getInstance().getVersion()
        Reader.getInstance().getPower()
        Reader.getInstance().getSonudMode()
        Reader.getInstance().getWorkingMode()
        Reader.getInstance().getGattery()
        Reader.getInstance().getDutyCycle()
        Reader.getInstance().getWorkingFrequency()
    }

    /**
     * 断开设备
     */
    fun disconnect() {
        Reader.getInstance().closeDevice()
    }

}
