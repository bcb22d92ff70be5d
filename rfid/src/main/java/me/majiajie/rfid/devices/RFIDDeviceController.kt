package me.majiajie.rfid.devices

import android.bluetooth.BluetoothDevice

import androidx.lifecycle.LiveData

import me.majiajie.rfid.bean.ConnectStatus
import me.majiajie.rfid.bean.RFIDTag

/**
 * 设备控制器接口
 */
interface RFIDDeviceController {
    
    /**
     * 是否已连接
     */
    fun isConnect():Boolean
    
    /**
     * 连接指定的蓝牙设备
     */
    fun connect(device: BluetoothDevice)
    
    /**
     * 连接状态
     */
    val connectStatus: LiveData<ConnectStatus>
    
    /**
     * 扫描结果
     */
    val scanResult: LiveData<List<RFIDTag>>
    
    /**
     * 工作状态
     */
    val workingStatus: LiveData<Boolean>
    
    /**
     * 开始扫描
     */
    fun startScan()
    
    /**
     * 停止扫描
     */
    fun stopScan()
    
    /**
     * 清空扫描结果
     */
    fun clearScanResult()
}
