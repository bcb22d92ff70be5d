/*
 * Routes app-level RFID commands to one of two device singletons, OR2505Device or OR2127Device,
 * based on the type stored in deviceInfo. setConnectDeviceInfo records the device that was
 * connected. After that, enableBuzzer, changePower, startScan and disconnect dispatch by its type,
 * and they do nothing while it is null. The init block observes both devices' LiveData for the
 * life of the process and copies the reported version, power and buzzer state into deviceInfo.
 * init(application) initialises both device objects.
 */
package me.majiajie.rfid

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothDevice
import me.majiajie.rfid.bean.ConnectStatus
import me.majiajie.rfid.devices.OR2127Device
import me.majiajie.rfid.devices.OR2505Device
import me.majiajie.rfid.devices.RFIDDevice

/**
 * RFID读卡设备管理类
 *
 */
@SuppressLint("StaticFieldLeak")
object RFID {

    /**
     * Null until setConnectDeviceInfo runs and set back to null by disconnect; every dispatch
     * method branches on its type.
     */
    private var deviceInfo: RFIDDeviceInfo? = null

    init {
        OR2127Device.deviceInfo.observeForever {
            // Only a stored OR2127 entry is updated, in place; reports arriving while deviceInfo
            // is null or of the other type are dropped.
            if (deviceInfo?.type == RFIDDevice.OR2127 ) {
                deviceInfo?.version = it.version
                deviceInfo?.power = it.power
                deviceInfo?.enableBuzzer = it.enableBuzzer
            }
        }

        OR2505Device.settingInfo.observeForever {
            if (deviceInfo?.type == RFIDDevice.OR2505 ) {
                // A null version from OR2505 is stored as "Unknow".
                deviceInfo?.version = it.version ?: "Unknow"
                deviceInfo?.power = it.power
                deviceInfo?.enableBuzzer = it.sound
            }
        }
    }

    fun init(application: Application){
        OR2505Device.init(application)
        OR2127Device.init(application)
    }

    fun isConnected(): Boolean {
        // True if either device reports SUCCESS, whichever type deviceInfo holds.
        return OR2505Device.connectStatus.value == ConnectStatus.SUCCESS
                || OR2127Device.connectStatus.value == ConnectStatus.SUCCESS
    }

    fun getConnectDeviceInfo(): RFIDDeviceInfo? {
        return deviceInfo
    }

    fun enableBuzzer(enable: Boolean) {
        when(deviceInfo?.type){
            RFIDDevice.OR2505 -> {
                OR2505Device.changeBuzzerState(enable)
            }
            RFIDDevice.OR2127 -> {
                OR2127Device.changeBuzzerState(enable)
            }
            else -> {}
        }
    }

    fun changePower(power: Int) {
        when(deviceInfo?.type){
            RFIDDevice.OR2505 -> {
                OR2505Device.changePower(power)
            }
            RFIDDevice.OR2127 -> {
                OR2127Device.changePower(power)
            }
            else -> {}
        }
    }

    fun disconnect() {
        when(deviceInfo?.type){
            RFIDDevice.OR2505 -> {
                OR2505Device.disconnect()
            }
            RFIDDevice.OR2127 -> {
                OR2127Device.disconnect()
            }
            else -> {}
        }
        // Cleared even when no type was set, so later dispatch calls are no-ops until
        // setConnectDeviceInfo runs again.
        deviceInfo = null
    }

    fun startScan() {
        when(deviceInfo?.type){
            RFIDDevice.OR2505 -> {
                OR2505Device.startScan()
            }
            RFIDDevice.OR2127 -> {
                OR2127Device.startScan()
            }
            else -> {}
        }
    }

    @SuppressLint("MissingPermission")
    fun setConnectDeviceInfo(type: RFIDDevice, device: BluetoothDevice) {
        // Replaces any previous entry, so version, buzzer and power restart at the RFIDDeviceInfo
        // defaults until an observer writes them.
        deviceInfo = RFIDDeviceInfo(type, device.name, device.address)
    }
}
