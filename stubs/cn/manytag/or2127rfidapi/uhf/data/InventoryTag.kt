/*
 * Stand-in in stubs/ for the OR2127 reader's SDK (a device that can't be had here): a plain
 * replacement that lets the library's code run, written from its callers, not the maker's code.
 */
package cn.manytag.or2127rfidapi.uhf.data

class InventoryTag(val epc: String, val rssi: Float)
