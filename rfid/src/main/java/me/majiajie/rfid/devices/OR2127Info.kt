/*
 * Last reported reader settings; each default stands until its reply arrives.
 */
package me.majiajie.rfid.devices

data class OR2127Info(
    val version: String = "unknow",
    val enableBuzzer: Boolean = false,
    val power: Int = 30,
    val inventoryArea: Int = 0
)
