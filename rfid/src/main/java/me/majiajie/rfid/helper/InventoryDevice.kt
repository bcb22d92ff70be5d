package me.majiajie.rfid.helper

import androidx.lifecycle.LiveData
import me.majiajie.rfid.bean.RFIDTag

/**
 * 盘点设备
 */
interface InventoryDevice {

    /**
     * 开始盘点设备
     */
    fun startScan()

    /**
     * 停止盘点设备
     */
    fun stopScan()

    /**
     * 清空盘点数据
     */
    fun clearData()

    /**
     * 标签数据
     */
    fun getScanResult(): LiveData<List<RFIDTag>>

    /**
     * 是否扫描中
     */
    fun getScanStatus(): LiveData<Boolean>
}
