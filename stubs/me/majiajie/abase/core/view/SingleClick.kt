/*
 * Replacement in stubs/ for the maker's other library, me.majiajie.abase, which no registry serves:
 * written from this library's callers, not from the maker's code.
 */
package me.majiajie.abase.core.view

import android.os.SystemClock
import android.view.View

/**
 * 两次点击的最短间隔（毫秒）
 */
private const val SINGLE_CLICK_INTERVAL = 500L

/**
 * Runs [action] on a click and ignores the clicks that follow it within [SINGLE_CLICK_INTERVAL],
 * so a double tap acts once.
 */
fun View.setOnSingleClickListener(action: (View) -> Unit) {
    var lastClick: Long? = null
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        if (lastClick.let { it == null || now - it >= SINGLE_CLICK_INTERVAL }) {
            lastClick = now
            action(view)
        }
    }
}
