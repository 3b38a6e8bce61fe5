/*
 * Connects the soft keyboard and hardware keys of a RemoteView to the remote session: committed
 * text, key events and deletes go through one RemoteKeyboard, whose modifiers the session toolbar
 * sets.
 */
package com.dorsalor.remote.ui

import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection

internal class RemoteIme(private val view: View, binding: SessionBinding) {
    val keyboard = RemoteKeyboard(binding::key, binding::text)

    /** A plain, non-editable connection: nothing is kept locally, everything goes to the remote. */
    fun connect(outAttrs: EditorInfo): InputConnection {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        return object : BaseInputConnection(view, false) {
            override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                keyboard.commit(text.toString()); return true
            }
            override fun sendKeyEvent(event: KeyEvent) = handle(event)
            // Each deleted character before the cursor is a Backspace (8), each one after it a Delete (46).
            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                repeat(beforeLength) { keyboard.tap(8) }
                repeat(afterLength) { keyboard.tap(46) }
                return true
            }
        }
    }

    fun handle(event: KeyEvent): Boolean = keyboard.handle(event.keyCode, event.action)

    fun release() = keyboard.release()
}
