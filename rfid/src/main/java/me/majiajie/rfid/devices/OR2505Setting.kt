/*
 * Immutable snapshot of the reader's settings that OR2505Device publishes through settingInfo. The
 * secondary constructor builds it field by field from the SDK Setting.
 */
package me.majiajie.rfid.devices

import cn.manytag.rfidapi.uhf.data.Setting

/**
 * OR2505 设备配置信息
 */
data class OR2505Setting(
    val power: Int = 0,
    val gattery: Int = 0,
    val sound: Boolean = false,
    val workingFrequency: String? = null,
    val readingCycle: Int = 0,
    val restCycle: Int = 0,
    val version: String? = null
){
    
    constructor(setting: Setting):this(
        power = setting.power,
        gattery = setting.gattery,
        sound = setting.isSound,
        workingFrequency = setting.workingFrequency,
        readingCycle = setting.readingCycle,
        restCycle = setting.restCycle,
        version = setting.version
    )
    
}
