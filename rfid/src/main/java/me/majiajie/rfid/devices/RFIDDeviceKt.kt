/*
 * Maps each RFIDDevice value to the controller object that drives it.
 */
@file:JvmName("RFIDDeviceKt")

package me.majiajie.rfid.devices

/**
 * 获取设备控制器
 */
fun RFIDDevice.getController(): RFIDDeviceController {
    return when(this){
        RFIDDevice.OR2505 -> OR2505Device
        RFIDDevice.OR2127 -> OR2127Device
    }
}
