/*
 * Singleton controller that drives an OR2505 Bluetooth reader through the Reader SDK and publishes
 * its state as LiveData. init registers the keypad, setting and tag listeners, and connect then
 * moves connectStatus from CONNECTING to SUCCESS, FAIL or DISCONNECT. startScan and stopScan
 * toggle inventory and the working flag, and the keypad listener can also flip that flag. Each tag
 * read is merged into scanResult, which counts repeat reads per EPC. Setting requests go out
 * through SDK getters, and whatever the setting listener delivers replaces settingInfo.
 */
package me.majiajie.rfid.devices

import android.app.Application
import android.bluetooth.BluetoothDevice

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import cn.manytag.rfidapi.Reader
import cn.manytag.rfidapi.ble.data.BleDevice
import cn.manytag.rfidapi.uhf.data.KeypadStatus
import cn.manytag.rfidapi.uhf.data.Setting
import cn.manytag.rfidapi.uhf.data.TagInfo
import cn.manytag.rfidapi.uhf.data.WorkingModeType
import cn.manytag.rfidapi.uhf.listen.OnConnStatus

import me.majiajie.rfid.RFID
import me.majiajie.rfid.bean.ConnectStatus
import me.majiajie.rfid.bean.RFIDTag

/**
 * OR2505设备
 */
object OR2505Device : RFIDDeviceController {
    
    /**
     * Set by startScan and stopScan and by the keypad listener, and cleared when a connection
     * fails or drops.
     */
    private val mutableWorking: MutableLiveData<Boolean> = MutableLiveData(false)
    
    /**
     * Null until the first tag read, and again after clearScanResult.
     */
    private val mutableScanResult: MutableLiveData<List<RFIDTag>> = MutableLiveData()
    
    private val mutableSetting: MutableLiveData<OR2505Setting> = MutableLiveData()
    
    private val mutableConnectStatus: MutableLiveData<ConnectStatus> = MutableLiveData()
    
    
    /**
     * Call before connect or startScan, because otherwise no listener feeds the working, scan and
     * setting LiveData.
     */
    fun init(application: Application){
        Reader.getInstance().init(application)
        Reader.getInstance().setKeypad { onKeypadStatus(it) }
        Reader.getInstance().setSetting { onSetting(it) }
        Reader.getInstance().setTagInventory { onTagInventory(it) }
    }
    
    
    override fun isConnect(): Boolean {
        // The status is null before the first connect, so this stays false until connSuccess.
        return mutableConnectStatus.value == ConnectStatus.SUCCESS
    }

    override fun connect(device: BluetoothDevice) {
    
        mutableConnectStatus.value = ConnectStatus.CONNECTING
    
        RFID.setConnectDeviceInfo(RFIDDevice.OR2505,device)
        
        Reader.getInstance().connect(BleDevice(device), object : OnConnStatus {
            override fun connSuccess() {
                // Selects RFID mode and requests settings before observers see SUCCESS.
                Reader.getInstance().setWorkingMode(WorkingModeType.RFID)
                
                refreshSettingInfo()
                
                mutableConnectStatus.value = ConnectStatus.SUCCESS
            }
            
            override fun connFail() {
                mutableWorking.value = false
                mutableConnectStatus.value = ConnectStatus.FAIL
            }
            
            override fun disConnected() {
                mutableWorking.value = false
                mutableConnectStatus.value = ConnectStatus.DISCONNECT
            }
        })
    }

    override val connectStatus: LiveData<ConnectStatus>
        get() = mutableConnectStatus

    override val scanResult: LiveData<List<RFIDTag>>
        get() = mutableScanResult
    
    override val workingStatus: LiveData<Boolean>
        get() = mutableWorking
    
    override fun startScan() {
        mutableWorking.value = true
        Reader.getInstance().setWorkingMode(WorkingModeType.RFID)
        Reader.getInstance().startInventory()
    }
    
    override fun stopScan() {
        mutableWorking.value = false
        Reader.getInstance().stopInventory()
    }
    
    override fun clearScanResult() {
        // Sets null rather than an empty list, and onTagInventory treats null as empty.
        mutableScanResult.value = null
    }
    
    
    /**
     * 设备配置信息
     */
    val settingInfo: LiveData<OR2505Setting>
        get() = mutableSetting
    
    fun changeBuzzerState(buzzerState:Boolean){
        Reader.getInstance().setSonudMode(buzzerState)
        // Reads the sound mode back, but settingInfo changes only if the setting listener reports
        // it.
        Reader.getInstance().getSonudMode()
    }

    fun changePower(power:Int){
        Reader.getInstance().setPower(power)
        Reader.getInstance().getPower()
    }
    
    /**
     * 手动刷新设备配置信息
     */
    fun refreshSettingInfo() {
        Reader.getInstance().getVersion()
        Reader.getInstance().getPower()
        Reader.getInstance().getSonudMode()
        Reader.getInstance().getWorkingMode()
        Reader.getInstance().getGattery()
        Reader.getInstance().getDutyCycle()
        Reader.getInstance().getWorkingFrequency()
    }
    
    /**
     * 断开链接并释放资源
     */
    fun disconnect(){
        stopScan()
        Reader.getInstance().closeDevice()
    }
    
    private fun onKeypadStatus(status: KeypadStatus) {
        // Only START counts as working, and every other keypad status clears the flag.
        mutableWorking.value = status == KeypadStatus.START
    }
    
    private fun onSetting(setting: Setting) {
        mutableSetting.value = OR2505Setting(setting)
    }
    
    private fun onTagInventory(tag: TagInfo) {
        // Copies the current list so the LiveData receives a new instance.
        val list = ArrayList(mutableScanResult.value ?: emptyList())
        
        // Tags are keyed by EPC, so reads A, B, A give [A count 2, B count 1], and A keeps the
        // RSSI of its first read.
        val oldIndex = list.indexOfFirst { it.epc == tag.epc }
        if (oldIndex < 0) {
            list.add(RFIDTag(tag.epc, tag.rssi, 1))
        } else {
            list[oldIndex] = list[oldIndex].let {
                it.copy(number = it.number + 1)
            }
        }
        
        mutableScanResult.value = list
    }
    
    
}
