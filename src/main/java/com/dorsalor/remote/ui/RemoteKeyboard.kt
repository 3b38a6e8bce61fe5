/*
 * Turns committed text and Android key events into host key codes and sends them through the key
 * and sendText callbacks. handle records each forwarded press in a held set, so releases and
 * release() only send ups for keys it sent down. tap wraps one code in the active modifiers and
 * skips any the user is already holding.
 */
package com.dorsalor.remote.ui

import android.view.KeyEvent

/**
 * Converts characters and key events into the host's platform key codes.
 *
 * While [modifiers] is non-empty, a single letter is sent as a key chord with those modifiers
 * instead of as text.
 */
class RemoteKeyboard(private val key: (Int, Boolean) -> Unit, private val sendText: (String) -> Unit) {
    /**
     * Host codes currently held down through handle. tap reads this set so that a physically held
     * modifier isn't pressed a second time.
     */
    private val physical = mutableSetOf<Int>()
    var modifiers: Set<Int> = emptySet()

    fun commit(text: String) {
        if (text.isEmpty()) return
        // This is null when text has more than one character, so longer input always falls through
        // to sendText.
        val ch = text.singleOrNull()
        when {
            ch?.code == 10 -> tap(13)
            // Letters are uppercased first, so with a modifier set, 'c' taps code 67. That is the
            // same code handle sends for keyCode 31.
            modifiers.isNotEmpty() && ch != null && ch.uppercaseChar() in 'A'..'Z' -> tap(ch.uppercaseChar().code)
            else -> sendText(text)
        }
    }

    fun tap(code: Int) {
        // Modifiers are pressed in order and released in reverse. With modifiers {16, 17} and 17
        // held, tap(65) sends 16 down, 65 down, 65 up, 16 up.
        val chord = modifiers.filter { it != code && it !in physical }
        chord.forEach { key(it, true) }
        key(code, true)
        key(code, false)
        chord.asReversed().forEach { key(it, false) }
    }

    /**
     * Maps an Android key code to the host key code and forwards the press or release.
     * Returns false for unmapped keys and for actions other than down and up.
     */
    fun handle(keyCode: Int, action: Int): Boolean {
        // Example: keyCode 30 falls in 29..54 and becomes 30 + (65 - 29) = 66. The other two
        // ranges shift the same way, so keyCode 131 becomes 112.
        val code = when (keyCode) {
            in 29..54 -> keyCode + ('A'.code - 29)
            in 7..16 -> keyCode + ('0'.code - 7)
            in 131..142 -> keyCode + (112 - 131)
            113, 114 -> 17; 59, 60 -> 16; 57, 58 -> 18; 117, 118 -> 91
            61 -> 9; 66, 160 -> 13; 111 -> 27; 67 -> 8; 112 -> 46
            122 -> 36; 123 -> 35; 92 -> 33; 93 -> 34; 124 -> 45
            21 -> 37; 19 -> 38; 22 -> 39; 20 -> 40
            62 -> 32; 55 -> 188; 56 -> 190; 76 -> 191; 74 -> 186; 75 -> 222; 69 -> 189; 70 -> 187
            71 -> 219; 72 -> 221; 73 -> 220; 68 -> 192
            else -> return false
        }
        when (action) {
            KeyEvent.ACTION_DOWN -> { physical += code; key(code, true) }
            // An up is forwarded only if the matching down was, but the method still returns true.
            // Stray ups are therefore swallowed rather than passed on.
            KeyEvent.ACTION_UP -> if (physical.remove(code)) key(code, false)
            else -> return false
        }
        return true
    }

    /** Releases every key that is still physically held. */
    fun release() {
        physical.forEach { key(it, false) }
        physical.clear()
    }
}
