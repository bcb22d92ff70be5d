/*
 * Turns a reader's running scan into a settled inventory result tied to a lifecycle. Tag batches
 * from the device's scan LiveData pass through scanObserver into a StateFlow, whose collector
 * waits for batches to stop changing before publishing their EPC list, while inventoryNumber shows
 * the live batch size. Once a result is published, new batches are ignored until continueInventory
 * or stopInventory clears it. Observers are attached in onCreate and removed, with the scan
 * stopped, in destroy.
 */
package me.majiajie.rfid.helper

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.coroutineScope

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

import me.majiajie.rfid.bean.RFIDTag
import me.majiajie.rfid.devices.RFIDDevice
import me.majiajie.rfid.devices.getController

/**
 * 盘点助手
 * @param deviceType 设备类型
 * @param lifecycle 生命周期
 * @param intervalTime 多个标签读取时的防抖间隔
 */
class InventoryHelper(deviceType: RFIDDevice, lifecycle: Lifecycle, intervalTime: Long = 2_000) :
    DefaultLifecycleObserver {

    private val device = deviceType.getController()

    private val inventoryFlow = MutableStateFlow<List<RFIDTag>>(emptyList())

    private val inventoryData = MutableLiveData<List<String>?>()

    private val inventoryNumber = MutableLiveData(0)

    private var inventorying = MutableLiveData(false)

    @Suppress("SpellCheckingInspection")
    private val scanObserver = Observer<List<RFIDTag>?> { list ->
        if (inventorying.value != false && !list.isNullOrEmpty() && inventoryData.value == null)
            inventoryFlow.value = list
    }

    private val statusObserver = Observer<Boolean> { inventorying.value = it }

    init {
        lifecycle.addObserver(this)
        lifecycle.coroutineScope.launch {
            inventoryFlow.filter { it.isNotEmpty() }
                .map {
                    // Shows the size of the latest unsettled batch, and the collector resets it to
                    // 0 once a result is published.
                    inventoryNumber.value = if (inventoryData.value != null) 0 else it.size
                    it
                }
                .debounce(intervalTime)
                .collectLatest {
                    inventoryData.value = it.map { t -> t.epc }
                    inventoryNumber.value = 0
                }
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        // observeForever ignores the lifecycle, so destroy must remove these observers.
        device.scanResult.observeForever(scanObserver)
        device.workingStatus.observeForever(statusObserver)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        destroy()
    }

    fun destroy() {
        device.scanResult.removeObserver(scanObserver)
        device.workingStatus.removeObserver(statusObserver)
        device.stopScan()
        device.clearScanResult()
    }

    fun getInventoryNumber(): LiveData<Int> = inventoryNumber

    fun getInventoryData(): LiveData<List<String>?> = inventoryData

    fun getInventoryStatus(): LiveData<Boolean> = inventorying

    /**
     * 开始盘点
     */
    fun startInventory() {
        device.startScan()
    }

    /**
     * 继续盘点
     */
    fun continueInventory() {
        device.clearScanResult()
        inventoryNumber.value = 0
        // Resetting to null lets scanObserver accept the next batch, and emptying the flow lets a
        // batch equal to the last one be emitted.
        inventoryData.value = null
        inventoryFlow.value = emptyList()
    }

    /**
     * 停止盘点
     */
    fun stopInventory() {
        // Same reset as continueInventory, but the scan is stopped first.
        device.stopScan()
        device.clearScanResult()
        inventoryNumber.value = 0
        inventoryData.value = null
        inventoryFlow.value = emptyList()
    }
}
