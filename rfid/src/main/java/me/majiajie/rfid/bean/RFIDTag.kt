/*
 * Holds one RFID tag reading: its EPC, signal strength and a count.
 */
package me.majiajie.rfid.bean

data class RFIDTag(
    /**
     * 标签 EPC
     */
    val epc: String,

    /**
     * 标签信号
     */
    val rssi: Float,

    var number: Int
)
