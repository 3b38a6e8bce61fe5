/*
 * Captures the engine's session id at construction and checks on every call that the engine is
 * still in that same session. Calls made after the session ends or is replaced are dropped, and
 * frame and cursorAfter return null.
 */
package com.dorsalor.remote.ui

import com.dorsalor.remote.core.Engine
import com.dorsalor.remote.core.NativeBridge

/** Forwards calls to the engine only while the session this binding was created in is still active. */
class SessionBinding {
    private val engine = Engine.instance
    /**
     * Read once, so a binding never follows a later session.
     */
    private val id = engine.sessionId.value

    private val active: Boolean get() = engine.inSession.value && engine.sessionId.value == id

    fun refresh() {
        if (active) engine.control(0)
    }

    fun frame(): ByteArray? = if (active) engine.takeFrame() else null

    fun cursorAfter(sequence: Long): ByteArray? =
        if (active) NativeBridge.nativeCursorAfter(engine.handle(), sequence) else null

    fun key(code: Int, down: Boolean) {
        if (active) engine.key(code, down)
    }

    fun text(text: String) {
        if (active) engine.text(text)
    }

    fun pointer(x: Int, y: Int, kind: Int, button: Int, arg: Int) {
        if (active) NativeBridge.nativePointer(engine.handle(), x, y, kind, button, arg)
    }
}
