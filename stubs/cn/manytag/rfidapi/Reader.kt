/*
 * Stand-in in stubs/ for the OR2505 reader's SDK (a device that can't be had here): a plain
 * replacement that lets the library's code run, written from its callers, not the maker's code.
 */
package cn.manytag.rfidapi

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.os.Handler
import android.os.Looper
import cn.manytag.rfidapi.ble.data.BleDevice
import cn.manytag.rfidapi.uhf.data.KeypadStatus
import cn.manytag.rfidapi.uhf.data.Setting
import cn.manytag.rfidapi.uhf.data.TagInfo
import cn.manytag.rfidapi.uhf.data.WorkingModeType
import cn.manytag.rfidapi.uhf.listen.OnConnStatus

/**
 * The reader keeps its settings in memory; each query answers the whole [Setting] through the
 * listener given to [setSetting]. Every answer arrives on the main thread, after the call returns.
 * [readTag] and [pressKey] are the device's side: a tag in the field and the trigger key.
 */
class Reader private constructor() {

    companion object {
        private val instance = Reader()

        @JvmStatic
        fun getInstance(): Reader = instance
    }

    /**
     * What the reader holds.
     */
    val deviceSetting = Setting()

    private var keypadListener: ((KeypadStatus) -> Unit)? = null
    private var settingListener: ((Setting) -> Unit)? = null
    private var tagListener: ((TagInfo) -> Unit)? = null

    private var connection: OnConnStatus? = null
    private var inventory = false

    private fun answer(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    fun init(application: Application) {
        // Nothing to prepare: the stand-in reaches the reader through the Bluetooth adapter.
    }

    fun setKeypad(listener: (KeypadStatus) -> Unit) {
        keypadListener = listener
    }

    fun setSetting(listener: (Setting) -> Unit) {
        settingListener = listener
    }

    fun setTagInventory(listener: (TagInfo) -> Unit) {
        tagListener = listener
    }

    /**
     * Succeeds when the Bluetooth adapter is there and on; the reader cannot be reached otherwise.
     */
    fun connect(device: BleDevice, listener: OnConnStatus) {
        val reachable = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true
        answer {
            if (reachable) {
                connection = listener
                listener.connSuccess()
            } else {
                listener.connFail()
            }
        }
    }

    fun closeDevice() {
        val listener = connection ?: return
        connection = null
        inventory = false
        answer { listener.disConnected() }
    }

    fun setWorkingMode(mode: WorkingModeType) {
        // The stand-in has one mode, RFID, so there is nothing to switch.
    }

    fun startInventory() {
        inventory = connection != null
    }

    fun stopInventory() {
        inventory = false
    }

    fun setSonudMode(sound: Boolean) {
        deviceSetting.isSound = sound
    }

    fun setPower(power: Int) {
        deviceSetting.power = power
    }

    private fun answerSetting() {
        if (connection == null) return
        val setting = deviceSetting.copy()
        answer { settingListener?.invoke(setting) }
    }

    fun getSonudMode() = answerSetting()

    fun getPower() = answerSetting()

    fun getVersion() = answerSetting()

    fun getWorkingMode() = answerSetting()

    fun getGattery() = answerSetting()

    fun getDutyCycle() = answerSetting()

    fun getWorkingFrequency() = answerSetting()

    /**
     * Device side: a tag in the field, read while inventory runs.
     */
    fun readTag(epc: String, rssi: Float) {
        if (inventory) {
            answer { tagListener?.invoke(TagInfo(epc, rssi)) }
        }
    }

    /**
     * Device side: the trigger key starts inventory while pressed and stops it when released.
     */
    fun pressKey(status: KeypadStatus) {
        if (connection == null) return
        inventory = status == KeypadStatus.START
        answer { keypadListener?.invoke(status) }
    }
}
