/*
 * Stand-in in stubs/ for the OR2505 reader's SDK (a device that can't be had here): a plain
 * replacement that lets the library's code run, written from its callers, not the maker's code.
 */
package cn.manytag.rfidapi.uhf.data

/**
 * The reader's settings, as it reports them.
 */
data class Setting(
    var power: Int = 30,
    var gattery: Int = 100,
    var isSound: Boolean = true,
    var workingFrequency: String? = "920-925MHz",
    var readingCycle: Int = 200,
    var restCycle: Int = 0,
    var version: String? = "V1.0"
)
