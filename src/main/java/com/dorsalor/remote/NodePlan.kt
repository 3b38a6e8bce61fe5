/*
 * Holds a set of signal node addresses, with relays, host names and a routing policy, and turns
 * them into a registration string, a profile sent through NativeBridge.nativeImportProfile, or a
 * JSON object for local storage. stored writes the keys that fromStorage reads back. imported
 * rebuilds a plan from profile text after the same native call. The policy mode is derived from
 * the fields, not stored as its own field.
 */
package com.dorsalor.remote

import com.dorsalor.remote.core.NativeBridge
import org.json.JSONArray
import org.json.JSONObject

data class NodePlan(
    val nodes: List<ServerNode>,
    val parallel: Boolean,
    val name: String = "我的节点",
    val relays: List<String> = emptyList(),
    val lockedSignal: String = "",
    val forcedRelay: String = "",
    val sunshineHosts: List<String> = emptyList()
) {
    /**
     * Precedence: a non-empty lockedSignal wins even when forcedRelay is also set, then
     * forcedRelay, then the parallel flag.
     */
    val mode: String
        get() = when {
            lockedSignal.isNotEmpty() -> "locked_signal"
            forcedRelay.isNotEmpty() -> "forced_relay"
            parallel -> "automatic"
            else -> "ordered"
        }
    val selected: List<String>
        get() = nodes.filter { it.selected }.map { it.address }

    fun registration(): String {
        // A locked signal replaces the whole selected list, so only that one address is
        // registered.
        val signals = if (lockedSignal.isEmpty()) selected else listOf(lockedSignal)
        // No signals gives an empty string and one gives the bare address. Two or more, such as a
        // and b with parallel false, give {"nodes":["a","b"],"parallel":false}.
        return when (signals.size) {
            0 -> ""
            1 -> signals.first()
            else -> JSONObject().put("nodes", JSONArray(signals)).put("parallel", parallel).toString()
        }
    }

    fun exportProfile(): String {
        val policy = JSONObject().put("mode", mode)
        if (lockedSignal.isNotEmpty()) policy.put("address", lockedSignal)
        else if (forcedRelay.isNotEmpty()) policy.put("address", forcedRelay)
        val profile = JSONObject()
            .put("version", 1)
            .put("name", name)
            .put("signals", JSONArray(selected))
            .put("relays", JSONArray(relays))
            .put("sunshine_hosts", JSONArray(sunshineHosts))
            .put("policy", policy)
        // The result is whatever the native call returns for this profile text.
        return NativeBridge.nativeImportProfile(profile.toString())
    }

    companion object {
        fun fromStorage(json: JSONObject): NodePlan {
            val rows = json.getJSONArray("nodes")
            val nodes = (0 until rows.length()).map {
                val row = rows.getJSONObject(it)
                ServerNode(row.getString("address"), row.getBoolean("selected"))
            }.distinctBy { it.address }
            return NodePlan(
                nodes = nodes,
                parallel = json.optBoolean("parallel"),
                name = json.optString("name", "我的节点"),
                relays = json.optJSONArray("relays")?.let { array -> (0 until array.length()).map { array.getString(it) } }.orEmpty(),
                lockedSignal = json.optString("lockedSignal"),
                forcedRelay = json.optString("forcedRelay"),
                sunshineHosts = json.optJSONArray("sunshine_hosts")
                    ?.let { array -> (0 until array.length()).map { array.getString(it) } }
                    .orEmpty()
            )
        }

        fun imported(text: String): NodePlan {
            // getJSONObject, getString and getJSONArray throw JSONException when the native result
            // lacks a field. Only sunshine_hosts is optional.
            val profile = JSONObject(NativeBridge.nativeImportProfile(text))
            val policy = profile.getJSONObject("policy")
            val mode = policy.getString("mode")
            return NodePlan(
                nodes = profile.importedAddresses("signals").map { ServerNode(it, true) },
                parallel = mode != "ordered",
                name = profile.getString("name"),
                relays = profile.importedAddresses("relays"),
                lockedSignal = if (mode == "locked_signal") policy.getString("address") else "",
                forcedRelay = if (mode == "forced_relay") policy.getString("address") else "",
                sunshineHosts = if (profile.has("sunshine_hosts")) profile.importedAddresses("sunshine_hosts") else emptyList()
            )
        }

        private fun JSONObject.importedAddresses(key: String): List<String> {
            val array = getJSONArray(key)
            return (0 until array.length()).map { array.getString(it) }
        }
    }

    fun stored(): JSONObject {
        val rows = JSONArray()
        nodes.forEach { rows.put(JSONObject().put("address", it.address).put("selected", it.selected)) }
        return JSONObject()
            .put("nodes", rows)
            .put("parallel", parallel)
            .put("name", name)
            .put("sunshine_hosts", JSONArray(sunshineHosts))
            .put("relays", JSONArray(relays))
            .put("lockedSignal", lockedSignal)
            .put("forcedRelay", forcedRelay)
    }
}
