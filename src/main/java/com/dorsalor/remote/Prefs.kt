/*
 * Stores the remote-desktop client's settings in one private SharedPreferences file and exposes
 * them as typed properties with defaults and fallbacks. Server selection, saved node plans and the
 * active plan are linked: assigning nodePlan archives the previous plan and rewrites the selected
 * server. Video settings are kept separately for each peer and each mode, falling back to presets
 * or to older global keys. Every setter uses apply(), so the disk write happens in the background,
 * while later reads through the same preferences see the new value at once.
 */
package com.dorsalor.remote

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.security.SecureRandom
import org.json.JSONObject

class Prefs(ctx: Context, private val videoPeer: String = "") {
    private val sp = ctx.getSharedPreferences("dorsalor", Context.MODE_PRIVATE)

    var deviceId: String
        get() = sp.getString("device_id", null)?.takeIf { it.isNotBlank() } ?: run {
            val digits = StringBuilder()
            val random = SecureRandom()
            repeat(9) { digits.append(random.nextInt(10)) }
            digits.toString().also { sp.edit().putString("device_id", it).apply() }
        }
        set(v) { sp.edit().putString("device_id", v).apply() }

    val server: String
        get() = sp.getString("server", null)?.takeIf { it.isNotBlank() } ?: ""

    val customServer: String
        get() = sp.getString("custom_server", null) ?: server.takeIf { it != OFFICIAL_SERVER }.orEmpty()

    /**
     * Choosing OFFICIAL_SERVER keeps the previous custom entry; any other address also becomes the
     * custom server.
     */
    fun selectServer(address: String) = sp.edit()
        .putString("server", address)
        .putString("custom_server", if (address == OFFICIAL_SERVER) customServer else address).apply()

    /**
     * Stored JSON that is missing or fails to parse yields an empty object instead of throwing.
     */
    private fun allPlans(): JSONObject = runCatching {
        JSONObject(sp.getString("saved_node_plans", "{}").orEmpty())
    }.getOrElse { JSONObject() }

    val savedPlans: List<NodePlan>
        get() {
            val all = allPlans()
            // Plans come back sorted by key name, and entries that fail to parse are dropped.
            return all.keys().asSequence().sorted().mapNotNull {
                runCatching { NodePlan.fromStorage(all.getJSONObject(it)) }.getOrNull()
            }.toList()
        }

    /**
     * With no stored plan, a fallback is built from server and customServer, with blanks and
     * duplicates removed and the node equal to server flagged.
     */
    var nodePlan: NodePlan
        get() = sp.getString("node_plan", null)?.let {
            runCatching { NodePlan.fromStorage(JSONObject(it)) }.getOrNull()
        } ?: NodePlan(
            listOf(server, customServer).filter { it.isNotBlank() }.distinct()
                .map { ServerNode(it, it == server) },
            false
        )
        set(value) {
            val all = allPlans()
            // The old plan is read before anything is written, so that a plan replaced under a
            // different name is archived in saved_node_plans, provided it has selected nodes.
            val old = nodePlan
            if (old.name != value.name && old.selected.isNotEmpty()) all.put(old.name, old.stored())
            val json = value.stored()
            all.put(value.name, json)
            // The first selected node becomes server; with none selected, server is stored empty.
            sp.edit().putString("node_plan", json.toString())
                .putString("saved_node_plans", all.toString())
                .putString("server", value.selected.firstOrNull().orEmpty())
                .apply()
        }

    var methodOrder: List<String>
        get() = (sp.getString("method_order", "")?.split(',').orEmpty() +
            listOf("dorsalor", "tailscale", "osmium", "crossdesk", "rustdesk", "moonlight"))
            .filter { it in setOf("dorsalor", "tailscale", "osmium", "crossdesk", "rustdesk", "moonlight") }
            .distinct()
        set(value) = sp.edit().putString("method_order", value.joinToString(",")).apply()
    /**
     * The getter returns a copy, so callers can't change the set held by the preferences.
     */
    var expandedMethods: Set<String>
        get() = sp.getStringSet("expanded_methods", setOf("dorsalor"))!!.toSet()
        set(value) = sp.edit().putStringSet("expanded_methods", value.toSet()).apply()

    var pendingTailnet: String?
        get() = sp.getString("pending_tailnet", null)
        set(value) = sp.edit().putString("pending_tailnet", value).apply()

    var lastPeer: String
        get() = sp.getString("last_peer", "") ?: ""
        set(v) = sp.edit().putString("last_peer", v).apply()
    var recentPeer: String
        get() = sp.getString("recent_peer", "") ?: ""
        set(v) = sp.edit().putString("recent_peer", v).apply()
    var lastPwd: String
        get() = sp.getString("last_pwd", "") ?: ""
        set(v) = sp.edit().putString("last_pwd", v).apply()

    /** Time left of the unlock cooldown that PairUnlock started; 0 when none runs. */
    fun unlockCooldownRemainingMs(): Long =
        (sp.getLong("unlock_until", 0) - System.currentTimeMillis()).coerceAtLeast(0)
    /** Each request doubles the cooldown: 30 s first, at most 30 min. */
    fun startUnlockCooldown() {
        val cooldown = sp.getLong("unlock_cooldown", 15_000).times(2).coerceAtMost(1_800_000)
        sp.edit().putLong("unlock_cooldown", cooldown)
            .putLong("unlock_until", System.currentTimeMillis() + cooldown).apply()
    }

    private val legacyQuality get() = sp.getInt("quality", 1).coerceIn(0, 2)
    private val legacyCustom get() = sp.getBoolean("custom_video", false)

    var lastRoute: String
        get() = sp.getString("last_route/$videoPeer", "") ?: ""
        set(value) = sp.edit().putString("last_route/$videoPeer", value).apply()

    private val peerKey get() = "video/$videoPeer/"
    var videoMode: Int
        get() = sp.getInt(peerKey + "mode", 1).coerceIn(0, 2)
        set(value) = sp.edit().putInt(peerKey + "mode", value.coerceIn(0, 2)).apply()
    // Mode 1 falls back to the legacy setting; other modes fall back to their preset.
    private fun videoValue(key: String, presets: List<Int>, legacy: Int): Int =
        sp.getInt(peerKey + "$videoMode/$key", if (videoMode == 1) legacy else presets[videoMode])
    private fun saveVideo(key: String, value: Int) =
        sp.edit().putInt(peerKey + "$videoMode/$key", value).apply()

    var maxEdge: Int
        get() {
            // The legacy edge uses max_edge when custom_video is set, and otherwise is chosen by
            // quality index (index 2 gives 7680). A stored video_edge overrides it, and the result
            // is clamped to 640..7680.
            val legacy = if (legacyCustom) sp.getInt("max_edge", 1920)
            else listOf(1280, 1920, 7680)[legacyQuality]
            return videoValue("edge", listOf(1280, 1920, 3840), sp.getInt("video_edge", legacy)).coerceIn(640, 7680)
        }
        set(value) = saveVideo("edge", value)
    var bitrate: Int
        get() {
            val legacy = if (legacyCustom) sp.getInt("bitrate_kbps", 8000)
            else listOf(1000, 4000, 8000)[legacyQuality]
            return videoValue("kbps", listOf(2000, 4000, 16000), sp.getInt("video_kbps", legacy)).coerceIn(500, 100000)
        }
        set(value) = saveVideo("kbps", value)
    var fps: Int
        get() = videoValue("fps", listOf(60, 30, 60), sp.getInt("fps", 30)).let { if (it < 60) 30 else 60 }
        set(value) = saveVideo("fps", value)
    var codecPref: Int
        get() = videoValue("codec", listOf(2, 2, 2), sp.getInt("codec_pref", 2)).coerceIn(0, 2)
        set(value) = saveVideo("codec", value)
    var encodingQuality: Int
        get() = videoValue("quality", listOf(0, 1, 2), legacyQuality).coerceIn(0, 2)
        set(value) = saveVideo("quality", value)
    var touchpad: Boolean
        get() = sp.getBoolean(peerKey + "touchpad", sp.getBoolean("touchpad", true))
        set(v) = sp.edit().putBoolean(peerKey + "touchpad", v).apply()
    var autostart: Boolean
        get() = sp.getBoolean("autostart", false)
        set(v) = sp.edit().putBoolean("autostart", v).apply()
    /**
     * The model name is cut to at most 24 characters, and "Android" is used when Build.MODEL is
     * null.
     */
    val deviceName: String get() = (Build.MODEL ?: "Android").let { if (it.length > 24) it.substring(0, 24) else it }

    companion object { const val OFFICIAL_SERVER = "203.0.113.10:29964" }
}
