/*
 * Maps the major device class of an Android BluetoothClass onto a fixed enum, so scan filters can
 * compare device kinds as enum values. UNCATEGORIZED doubles as the fallback for anything that
 * does not match.
 */
package me.majiajie.rfid.bluetooth

import android.bluetooth.BluetoothClass

enum class BluetoothMajorDeviceType {
    /**
     * 混合类型（不常用）
     * @see BluetoothClass.Device.Major.MISC
     */
    MISC,

    /**
     * 计算机
     * @see BluetoothClass.Device.Major.COMPUTER
     */
    COMPUTER,

    /**
     * 手机
     * @see BluetoothClass.Device.Major.PHONE
     */
    PHONE,

    /**
     * 局域网设备
     * @see BluetoothClass.Device.Major.NETWORKING
     */
    NETWORKING,

    /**
     * 音视频娱乐设备
     * @see BluetoothClass.Device.Major.AUDIO_VIDEO
     */
    AUDIO_VIDEO,

    /**
     * 外部设备
     * @see BluetoothClass.Device.Major.PERIPHERAL
     */
    PERIPHERAL,

    /**
     * 图像设备
     * @see BluetoothClass.Device.Major.IMAGING
     */
    IMAGING,

    /**
     * 可穿戴设备
     * @see BluetoothClass.Device.Major.WEARABLE
     */
    WEARABLE,

    /**
     * 玩具
     * @see BluetoothClass.Device.Major.TOY
     */
    TOY,

    /**
     * 健康设备
     * @see BluetoothClass.Device.Major.HEALTH
     */
    HEALTH,

    /**
     * 未分类
     * @see BluetoothClass.Device.Major.UNCATEGORIZED
     */
    UNCATEGORIZED;

    companion object {
        /**
         * The safe call makes a null bluetoothClass give a null major class, which matches no
         * branch and falls to UNCATEGORIZED. A major class code missing from the list also lands
         * there. So a device that reports no class is always UNCATEGORIZED, and a type filter that
         * leaves out UNCATEGORIZED will hide it.
         */
        fun findByClass(bluetoothClass: BluetoothClass?) = when (bluetoothClass?.majorDeviceClass) {
            BluetoothClass.Device.Major.MISC -> MISC
            BluetoothClass.Device.Major.COMPUTER -> COMPUTER
            BluetoothClass.Device.Major.PHONE -> PHONE
            BluetoothClass.Device.Major.NETWORKING -> NETWORKING
            BluetoothClass.Device.Major.AUDIO_VIDEO -> AUDIO_VIDEO
            BluetoothClass.Device.Major.PERIPHERAL -> PERIPHERAL
            BluetoothClass.Device.Major.IMAGING -> IMAGING
            BluetoothClass.Device.Major.WEARABLE -> WEARABLE
            BluetoothClass.Device.Major.TOY -> TOY
            BluetoothClass.Device.Major.HEALTH -> HEALTH
            else -> UNCATEGORIZED
        }
    }
}
