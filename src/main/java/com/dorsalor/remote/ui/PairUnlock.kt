/*
 * Asks the user, after a refused connection, whether to ask the peer again. Asking again starts
 * the unlock cooldown kept in Prefs and reconnects to the last peer with the last password.
 */
package com.dorsalor.remote.ui

import android.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.dorsalor.remote.Prefs

internal object PairUnlock {
    /** kind is "by_peer" (the peer ended the connection) or "by_gate" (access was denied). */
    fun requestUnlock(activity: FragmentActivity, prefs: Prefs, kind: String) {
        AlertDialog.Builder(activity)
            .setTitle("连接被拒绝")
            .setMessage(
                (if (kind == "by_peer") "对端结束了这次连接。" else "对端拒绝了访问。") +
                    "可以再次请求连接；每次请求后冷却时间会加倍。"
            )
            .setPositiveButton("再次请求") { _, _ ->
                prefs.startUnlockCooldown()
                ConnectionProgressState.connect(prefs.lastPeer, prefs.lastPwd)
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
