/*
 * Immutable snapshot of OR2127 settings; each default holds until the device reply for that field
 * arrives.
 */
package me.majiajie.rfid.devices

data class OR2127Info(

    // 版本号
    val version: String = "unknow",

    // 蜂鸣器状态
    val enableBuzzer: Boolean = false,

    // 当前功率
    val power: Int = 20,

    // 盘点区域
    val inventoryArea: Int = 0

)
