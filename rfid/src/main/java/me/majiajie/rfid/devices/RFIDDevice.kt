package me.majiajie.rfid.devices

/**
 * 设备类型
 */
enum class RFIDDevice {
    
    /**
     * OR2505
     */
    OR2505,
    
    /**
     * OR2127
     */
    OR2127
}
