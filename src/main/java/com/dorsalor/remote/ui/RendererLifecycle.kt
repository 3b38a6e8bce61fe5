/*
 * Calls resume or pause only when attached-and-visible actually flips, so repeated updates are
 * ignored. After release, it pauses if running and never resumes.
 */
package com.dorsalor.remote.ui

class RendererLifecycle(
    private val resume: () -> Unit,
    private val pause: () -> Unit,
) {
    private var running = false
    private var released = false

    fun update(attached: Boolean, visible: Boolean) {
        val next = attached && visible && !released
        if (running == next) return
        running = next
        if (next) resume() else pause()
    }

    fun release() {
        released = true
        update(attached = false, visible = false)
    }
}
