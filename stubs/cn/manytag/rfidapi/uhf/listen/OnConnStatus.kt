/*
 * Stand-in in stubs/ for the OR2505 reader's SDK (a device that can't be had here): a plain
 * replacement that lets the library's code run, written from its callers, not the maker's code.
 */
package cn.manytag.rfidapi.uhf.listen

interface OnConnStatus {
    fun connSuccess()

    fun connFail()

    fun disConnected()
}
