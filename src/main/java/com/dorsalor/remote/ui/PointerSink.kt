/*
 * Outlet through which pointer events are handed on for delivery.
 */
package com.dorsalor.remote.ui

/** 指针事件的下发出口. */
fun interface PointerSink {
    fun send(x: Int, y: Int, kind: Int, button: Int, arg: Int)
}
