/*
 * Turns one-finger touch sequences into remote pointer events through RemotePointerPosition. down
 * records the screen origin and start position, and move waits until the finger passes the slop
 * before deciding whether to press. up clicks when there was no movement, then ends the drag;
 * cancel releases a pressed button and clears state. Calls are expected in down, move, up or
 * cancel order, and move and click do nothing without an active down.
 */
package com.dorsalor.remote.ui

import kotlin.math.hypot

/**
 * Single-finger drag model for the remote canvas: relative pointer motion in touchpad mode,
 * absolute remote targeting in direct mode.
 */
class RemoteDrag(private val pointer: RemotePointerPosition, private val slop: Float) {
    private var active = false
    private var relative = false
    private var moved = false
    /**
     * True only between the type-1 press sent in move and the type-2 release sent in cancel.
     */
    private var pressed = false
    private var originX = 0f
    private var originY = 0f
    /** Remote pointer captured on DOWN; touchpad motion is relative to this. */
    private var remoteX = 0f
    private var remoteY = 0f
    private var downTime = 0L

    fun down(px: Float, py: Float, remoteDownX: Float, remoteDownY: Float,
             eventTime: Long, touchpadMode: Boolean) {
        // Cancelling first releases any button left pressed by a drag that never got its up,
        // before the new one starts.
        cancel()
        active = true
        relative = touchpadMode
        moved = false
        originX = px
        originY = py
        remoteX = if (touchpadMode) pointer.x.toFloat() else remoteDownX
        remoteY = if (touchpadMode) pointer.y.toFloat() else remoteDownY
        downTime = eventTime
        // Absolute DOWN moves the remote pointer to the touch; relative DOWN does not.
        if (!touchpadMode) pointer.sendAt(remoteDownX, remoteDownY, 0)
    }

    fun move(px: Float, py: Float, remoteMoveX: Float, remoteMoveY: Float, scale: Float, eventTime: Long) {
        if (!active) return
        val dx = px - originX
        val dy = py - originY
        if (!moved) {
            if (hypot(dx, dy) <= slop) return
            moved = true
            // Direct mode always drags with the button held; in touchpad mode only a
            // press held for 420ms before moving does.
            if (!relative || eventTime - downTime >= 420) {
                pointer.sendAt(remoteX, remoteY, 1)
                pressed = true
            }
        }
        if (relative) {
            // Touchpad motion is scaled by the caller's gain.
            pointer.sendAt(remoteX + dx * scale, remoteY + dy * scale, 0)
        } else {
            pointer.sendAt(remoteMoveX, remoteMoveY, 0)
        }
    }

    fun up(eventTime: Long) {
        // A tap clicks; a tap held for 420ms or longer clicks button 1.
        if (active && !moved) {
            pointer.clickButton(if (eventTime - downTime < 420) 0 else 1)
        }
        cancel()
    }

    fun cancel() {
        // Only release a button we actually pressed.
        if (pressed) pointer.sendAt(pointer.x.toFloat(), pointer.y.toFloat(), 2)
        pressed = false
        active = false
    }
}
