/*
 * Runs classic Bluetooth discovery for a FragmentActivity and publishes the results through
 * LiveData. Construction attaches the object to the activity lifecycle: onCreate registers a
 * broadcast receiver and onDestroy cancels discovery and unregisters it. startScan stores a
 * device-type filter and starts discovery. The receiver then reads that filter for each found
 * device and merges the device into a list kept sorted by signal strength. Start, found and
 * finished broadcasts drive the scanning flag.
 */
package me.majiajie.rfid.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * 蓝牙扫描辅助类
 */
class BluetoothScan(activity: FragmentActivity) : DefaultLifecycleObserver {

    /**
     * Nullable so onDestroy can drop the activity reference; after that, registering or
     * unregistering silently does nothing.
     */
    private var context: Context? = activity

    /**
     * Null on hardware without Bluetooth, in which case startScan returns false and stopScan does
     * nothing.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        BluetoothAdapter.getDefaultAdapter()
    }

    private val _bluetoothDevices: MutableLiveData<List<BluetoothScanResult>> = MutableLiveData()

    /**
     * 蓝牙扫描结果列表
     */
    val bluetoothDevices: LiveData<List<BluetoothScanResult>>
        get() = _bluetoothDevices

    private val _bluetoothScaning: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * 是否正在扫描蓝牙设备
     */
    val bluetoothScaning: LiveData<Boolean>
        get() = _bluetoothScaning

    /**
     * Written by startScan and read by the receiver for every found device, so a new call changes
     * the filter for the rest of a running discovery.
     */
    private var showType: List<BluetoothMajorDeviceType>? = null

    // 蓝牙扫描广播接收器
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {

                    // A found device proves discovery is running, so the flag is set even if the
                    // started broadcast was missed.
                    if (_bluetoothScaning.value != true) {
                        _bluetoothScaning.postValue(true)
                    }

                    val device =
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)

                    if (device != null) {

                        // 0. 过滤掉名字为空的蓝牙设备
                        if (device.name.isNullOrBlank()) {
                            return
                        }

                        // 1. 筛选远程蓝牙设备类型
                        val type = showType
                        // A null or empty filter accepts every type; otherwise a device whose
                        // mapped type is not listed is dropped.
                        if (!type.isNullOrEmpty()) {
                            if (!type.contains(BluetoothMajorDeviceType.findByClass(device.bluetoothClass))) {
                                return
                            }
                        }

                        // 2. 每扫描到一个设备，系统都会发送此广播，列表中MAC地址相同的旧的蓝牙设备替换成新的
                        val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, 0)

                        val last = BluetoothScanResult(device, rssi)

                        val newList = mutableListOf<BluetoothScanResult>()
                        val oldList = _bluetoothDevices.value

                        if (!oldList.isNullOrEmpty()) {
                            // Removes any earlier entry with the same MAC address, so each device
                            // appears once and keeps only its newest reading.
                            newList.addAll(oldList.filter { it.device.address != device.address })
                        }

                        newList.add(last)
                        // Sorting by negated RSSI puts the strongest first, for example -40 ahead
                        // of -70.
                        newList.sortBy { -it.rssi } // 按信号强度降序排列

                        // Set at once (onReceive runs on the main thread), so a broadcast that follows
                        // before a posted value lands does not build on the old list and drop a device.
                        _bluetoothDevices.value = newList
                    }
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    _bluetoothScaning.postValue(false)
                }
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                    _bluetoothScaning.postValue(true)
                }
            }
        }
    }

    /**
     * Registering as an observer is what triggers onCreate and onDestroy, and with them the
     * receiver registration.
     */
    init {
        activity.lifecycle.addObserver(this)
    }

    /**
     * 启动扫描蓝牙
     *
     * 蓝牙扫描结果通过 [bluetoothDevices] 
     * 是否正在扫描状态通过 [bluetoothScaning]
     *
     * @param showBluetoothDeviceType 指定扫描哪些类型的蓝牙设备，为空时扫描所有类型
     * @return 是否启动成功
     */
    fun startScan(showBluetoothDeviceType: List<BluetoothMajorDeviceType>?): Boolean {

        if (bluetoothAdapter == null) {
            return false
        }

        // The filter is replaced even when discovery is already running, and then it applies only
        // to devices found after this point.
        showType = showBluetoothDeviceType

        // A scan that is already running is not restarted, and the call reports success. Otherwise
        // the result of startDiscovery is returned, which is false if the adapter refuses to
        // start.
        return if (!bluetoothAdapter!!.isDiscovering) {
            bluetoothAdapter!!.startDiscovery()
        } else {
            true
        }
    }

    /**
     * 停止扫描蓝牙
     */
    fun stopScan() {
        // The scanning flag turns false only when the finished broadcast arrives, not at this
        // call.
        bluetoothAdapter?.cancelDiscovery()
    }

    override fun onCreate(owner: LifecycleOwner) {
        // A failed registration is only printed, and the LiveData then never updates.
        try {
            val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            context?.registerReceiver(receiver, filter)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Discovery is cancelled before the receiver is removed. The catch covers unregistering a
     * receiver that never registered, which throws IllegalArgumentException.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        bluetoothAdapter?.cancelDiscovery()
        try {
            context?.unregisterReceiver(receiver)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        context = null
    }
}
