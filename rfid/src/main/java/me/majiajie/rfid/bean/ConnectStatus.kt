/*
 * Lists the connection states a connection can report.
 */
package me.majiajie.rfid.bean

enum class ConnectStatus {
    CONNECTING,
    FAIL,
    SUCCESS,
    DISCONNECT
}
