/*
 * Shows a refreshable list of nearby Bluetooth devices and passes the tapped one to the host
 * activity. When the view is created it requests Bluetooth permission. A grant leads to an adapter
 * check, a prompt to enable Bluetooth if it is off, and then a scan filtered by the host's device
 * types. BluetoothScan publishes results and a scanning flag as observed data, which drive the
 * list adapter and the refresh spinner. Any refusal or failure along this chain hides the list and
 * shows a message in its place.
 */
package me.majiajie.rfid.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import me.majiajie.rfid.R

/**
 * 蓝牙设备列表
 */
class BluetoothDevicesFragment : Fragment() {

    /**
     * These views are looked up through requireView(), so they may only be read after onCreateView
     * has returned the layout.
     */
    private val mRefresh by lazy { requireView().findViewById<SwipeRefreshLayout>(R.id.refresh) }
    private val mTvError by lazy { requireView().findViewById<TextView>(R.id.tv_error) }
    private val mRecycler by lazy { requireView().findViewById<RecyclerView>(R.id.recycler) }

    /**
     * 申请蓝牙权限
     */
    private val requestBluetoothPermission = registerForActivityResult(RequestBluetoothPermission()) {
        // A true result continues to openBluetooth(), which checks the adapter. A false result
        // ends the flow with an error message.
        if (it) {
            openBluetooth()
        } else {
            showError("未授权蓝牙相关权限，无法连接设备！")
        }
    }

    /**
     * 打开蓝牙
     */
    private val openBluetooth = registerForActivityResult(OpenBluetooth()) {
        // A true result means the user turned Bluetooth on, so scanning starts. Otherwise the flow
        // stops at an error.
        if (it) {
            startScan()
        } else {
            showError("请打开蓝牙")
        }
    }

    private val mBluetoothScan by lazy { BluetoothScan(requireActivity()) }
    /**
     * This is null on a device without a Bluetooth adapter, and openBluetooth() reports that case
     * as unsupported.
     */
    private val mBluetoothAdapter: BluetoothAdapter? by lazy { BluetoothAdapter.getDefaultAdapter() }
    private val mAdapter = DevicesAdapter(object : DiffUtil.ItemCallback<BluetoothScanResult>() {
        override fun areItemsTheSame(oldItem: BluetoothScanResult, newItem: BluetoothScanResult): Boolean {
            // Rows are matched by MAC address, so a repeated scan result for the same device
            // updates its existing row instead of adding a new one.
            return oldItem.device.address == newItem.device.address
        }

        override fun areContentsTheSame(oldItem: BluetoothScanResult, newItem: BluetoothScanResult): Boolean {
            // Contents differ only when the RSSI changes. For example, a reading going from -60 to
            // -58 rebinds just that row.
            return oldItem.device.address == newItem.device.address && oldItem.rssi == newItem.rssi
        }
    })

    /**
     * This is assigned in onAttach. Attaching to a host that lacks the interface throws, so the
     * field is always set once the fragment is attached.
     */
    private lateinit var mCallback: BluetoothDevicesCallback

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mCallback = if (context is BluetoothDevicesCallback) {
            context
        } else {
            throw IllegalArgumentException("需要实现BluetoothDevicesCallback接口")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.rfid_bluetooth_devices_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mRefresh.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.rfidColorPrimary))

        mRecycler.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        mRecycler.adapter = mAdapter

        // Observing with viewLifecycleOwner stops list and spinner updates once the view is
        // destroyed.
        mBluetoothScan.bluetoothDevices.observe(viewLifecycleOwner, {
            mAdapter.submitList(it)
        })

        mBluetoothScan.bluetoothScaning.observe(viewLifecycleOwner, {
            mRefresh.isRefreshing = it
        })

        mRefresh.setOnRefreshListener {
            startScan()
        }

        // Each time the view is created, this starts the chain again: permission, then enabling
        // Bluetooth, then scanning.
        requestBluetoothPermission.launch(null)
    }

    private fun showError(msg: String) {
        mRefresh.isVisible = false
        mTvError.isVisible = true
        mTvError.text = msg
    }

    /**
     * 开启蓝牙
     */
    private fun openBluetooth() {
        // The elvis branch runs only when the adapter is null, because let returns Unit.
        mBluetoothAdapter?.let {
            if (!it.isEnabled) {
                openBluetooth.launch(null)
            } else {
                startScan()
            }
        } ?: showError("当前设备不支持蓝牙功能！")
    }

    private fun startScan() {
        // On success this undoes showError by showing the list again, so a swipe refresh can
        // recover from an earlier error.
        if (mBluetoothScan.startScan(mCallback.getShowBluetoothDeviceType())) {
            mRefresh.isVisible = true
            mTvError.isVisible = false
        } else {
            showError("无法开始扫描，请检查蓝牙是否打开")
        }
    }

    /**
     * 蓝牙设备列表点击回调
     */
    interface BluetoothDevicesCallback {
        fun selectBluetoothDevice(device: BluetoothScanResult)
        /**
         * The returned list may be null, and it is passed unchanged to BluetoothScan.startScan.
         */
        fun getShowBluetoothDeviceType(): List<BluetoothMajorDeviceType>?
    }

    inner class DevicesAdapter(diff: DiffUtil.ItemCallback<BluetoothScanResult>) : ListAdapter<BluetoothScanResult, DeviceViewHolder>(diff) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            return DeviceViewHolder.newInstance(parent)
        }

        @SuppressLint("MissingPermission")
        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            val info = getItem(position)
            holder.tvName.text = info.device.name
            holder.tvMac.text = info.device.address
            holder.tvRssi.text = info.rssi.toString()

            holder.itemView.setOnClickListener {
                // Scanning stops before the device is handed over. The item is read at click time
                // by layoutPosition rather than by the bound position, so it follows list changes
                // made since binding.
                mBluetoothScan.stopScan()
                mCallback.selectBluetoothDevice(getItem(holder.layoutPosition))
            }
        }

    }

    class DeviceViewHolder private constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvMac: TextView = itemView.findViewById(R.id.tv_mac)
        val tvRssi: TextView = itemView.findViewById(R.id.tv_rssi)

        companion object {
            // This inflates with the parent for layout params but does not attach the view,
            // leaving RecyclerView to add it. The private constructor means every holder is
            // created through this method.
            fun newInstance(parent: ViewGroup): DeviceViewHolder {
                return DeviceViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.rfid_bluetooth_devices_item, parent, false))
            }
        }
    }

}
