/*
 * Singleton that adapts the OR2127 Reader SDK to RFIDDeviceController and exposes its state as
 * LiveData. init must run first: it registers callbacks that fold buzzer, power, area and version
 * replies into one OR2127Info, track inventory start and stop results in working, and count tag
 * reads by EPC in scanResult. connect sets CONNECTING, records the device with RFID, and on
 * success issues refreshSettingInfo so those callbacks fill deviceInfo. The change methods send a
 * setter and then query the value again.
 */
package me.majiajie.rfid.devices

import android.app.Application
import android.bluetooth.BluetoothDevice
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cn.manytag.or2127rfidapi.Reader
import cn.manytag.or2127rfidapi.ble.data.BleDevice
import cn.manytag.or2127rfidapi.uhf.listen.OnConnStatus
import me.majiajie.rfid.RFID
import me.majiajie.rfid.bean.ConnectStatus
import me.majiajie.rfid.bean.RFIDTag

/**
 * OR2127设备控制
 */
object OR2127Device : RFIDDeviceController {

    // 设备信息
    private val mutableDeviceInfo = MutableLiveData<OR2127Info>()

    // 盘存工作状态
    internal val working = MutableLiveData(false)

    // 扫描结果
    private val scanResult = MutableLiveData<List<RFIDTag>>()

    // 当前连接状态
    internal val connectStatus = MutableLiveData<ConnectStatus>()

    /**
     * 设备信息
     */
    val deviceInfo: LiveData<OR2127Info> get() = mutableDeviceInfo

    fun init(application: Application) {
        Reader.getInstance().init(application)
        Reader.getInstance().setOnBuzzerState {
            // Only a reply of 0x01 means enabled; any other value maps to false.
            val enableBuzzer = it == 0x01

            // Each callback copies the current info and changes one field. With no info yet it
            // starts from OR2127Info defaults, so a first power reply of 25 gives version
            // "unknow", buzzer off, power 25 and area 0 until the other replies arrive.
            val info = mutableDeviceInfo.value?.copy(
                enableBuzzer = enableBuzzer
            ) ?: OR2127Info(
                enableBuzzer = enableBuzzer
            )
            mutableDeviceInfo.value = info
        }
        Reader.getInstance().setOnPower {
            val info = mutableDeviceInfo.value?.copy(
                power = it
            ) ?: OR2127Info(
                power = it
            )
            mutableDeviceInfo.value = info
        }
        Reader.getInstance().setOnInventoryArea {
            val info = mutableDeviceInfo.value?.copy(
                inventoryArea = it
            ) ?: OR2127Info(
                inventoryArea = it
            )
            mutableDeviceInfo.value = info
        }
        Reader.getInstance().setOnDeviceVersions {
            val info = mutableDeviceInfo.value?.copy(
                version = it
            ) ?: OR2127Info(
                version = it
            )
            mutableDeviceInfo.value = info
        }
        Reader.getInstance().setOnOperation { operationType, status ->
            // 4: 开始盘存结果, 5: 停止盘存结果
            when (operationType) {
                // For a start result, status 0 sets working true and any other status sets it
                // false. For a stop result, status 0 sets it false and a nonzero status leaves it
                // true. Other operation types leave working unchanged.
                4 -> working.value = status == 0
                5 -> working.value = status != 0
                else -> {}
            }
        }
        Reader.getInstance().setInventory {
            // Copies into a new list so observers get a new instance. After clearScanResult the
            // value is null and counting starts from an empty list.
            val list = ArrayList(scanResult.value ?: emptyList())
            // Merges reads by EPC with a linear search. A repeated tag only has number incremented
            // and keeps its first rssi, so three reads of one EPC give one entry with number 3.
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

            // Set at once, like the other updates here: a posted list lets the next read build on
            // the old one.
            scanResult.value = list
        }
    }

    override fun isConnect(): Boolean {
        // Null before any connect attempt counts as not connected.
        return connectStatus.value == ConnectStatus.SUCCESS
    }

    override fun connect(device: BluetoothDevice) {
        connectStatus.value = ConnectStatus.CONNECTING
        RFID.setConnectDeviceInfo(RFIDDevice.OR2127, device)
        Reader.getInstance().connect(BleDevice(device), object : OnConnStatus {
            override fun connSuccess() {
                // The setting queries go out before observers see SUCCESS.
                refreshSettingInfo()
                connectStatus.value = ConnectStatus.SUCCESS
            }

            override fun connFail() {
                // A failed or dropped link clears working, so the inventory does not keep showing
                // as running.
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
        // working is not set here; it changes only when the operation callback reports the start
        // result.
        Reader.getInstance().startInventory()
    }

    override fun stopScan() {
        Reader.getInstance().stopInventory()
    }

    override fun clearScanResult() {
        // Clears to null, not an empty list; the next tag read treats null as empty.
        scanResult.value = null
    }

    /**
     * 配置设备
     */
    fun changeSetting(power: Int, buzzerState: Boolean, inventoryArea: Int) {
        Reader.getInstance().setPower(power)
        Reader.getInstance().setBuzzerState(if (buzzerState) 1 else 0)
        Reader.getInstance().setInventoryArea(inventoryArea)
        // Queries all four values, version included, after the three setters.
        refreshSettingInfo()
    }

    /**
     * 设置蜂鸣器状态
     */
    fun changeBuzzerState(buzzerState: Boolean) {
        Reader.getInstance().setBuzzerState(if (buzzerState) 1 else 0)
        Reader.getInstance().getBuzzerState()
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
        Reader.getInstance().getPower()
        Reader.getInstance().getBuzzerState()
        Reader.getInstance().getInventoryArea()
        Reader.getInstance().getVersion()
    }

    /**
     * 断开设备
     */
    fun disconnect() {
        // The status is not changed here; only the connection callbacks update connectStatus.
        Reader.getInstance().closeDevice()
    }

}
