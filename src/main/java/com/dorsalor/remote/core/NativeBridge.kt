/*
 * Declares the JNI functions implemented in the native library qz_android_core. The library loads
 * in init, so it loads on the first use of any member before any external call runs. nativeCreate
 * returns a Long handle that most other calls take as their first argument. nativeDestroy is its
 * counterpart. Many calls report results as strings or byte arrays rather than typed objects.
 */
package com.dorsalor.remote.core

object NativeBridge {
    init {
        // If the library cannot be loaded, this throws on first access and no native function can
        // be reached.
        System.loadLibrary("qz_android_core")
    }

    external fun nativeCreate(): Long
    external fun nativeDestroy(h: Long)
    external fun nativeStart(h: Long, server: String, id: String, name: String, filesDir: String, signingSeed: ByteArray): Boolean
    external fun nativeStop(h: Long)
    external fun nativePoll(h: Long): String
    external fun nativeConnect(h: Long, peer: String, pwd: String): Long
    external fun nativeDisconnect(h: Long)
    external fun nativeSetCodecPref(h: Long, pref: Int)
    /**
     * The probe, direct and profile-import calls take no handle, so they work without
     * nativeCreate.
     */
    external fun nativeSunshineProbe(host: String): String
    external fun nativeSunshineDirect(hostsJson: String, policy: String, identity: String): String
    external fun nativeStartSunshineStream(h: Long): String
    external fun nativeVideoMode(h: Long, mode: Int)
    external fun nativeVideoPref(h: Long, quality: Int, fps: Int)
    external fun nativeVideoCustom(h: Long, edge: Int, kbps: Int, fps: Int)
    external fun nativeStats(h: Long): String
    external fun nativeTakeFrame(h: Long): ByteArray?
    external fun nativePointer(h: Long, x: Int, y: Int, action: Int, button: Int, arg: Int)
    external fun nativeRouteDiagnostics(h: Long): String
    external fun nativeSecondary(handle: Long, x: Int, y: Int, w: Int, height: Int)
    external fun nativeCursorAfter(h: Long, sequence: Long): ByteArray
    external fun nativeText(h: Long, text: String)
    external fun nativeKey(h: Long, code: Int, down: Boolean)
    external fun nativeSetRoutePolicy(h: Long, lockedSignal: String, forcedRelay: String, automatic: Boolean)
    external fun nativeControl(h: Long, what: Int)
    external fun nativeImportProfile(text: String): String
    external fun nativeSendFile(handle: Long, path: String): Long
    external fun nativeClipboard(h: Long, text: String)
    external fun nativeSetDownloadDir(handle: Long, dir: String)
}
