/*
 * Turns a JSON array of tagged objects into a list of Event values. parseEvents accepts only text
 * that starts with '[' and turns any parse failure into an empty list. Each array element that is
 * an object goes to parse, which picks the Event subtype from its "t" field. Elements that are not
 * objects and objects with an unknown tag are dropped, so a batch can come back shorter than the
 * array.
 */
package com.dorsalor.remote.core

import org.json.JSONArray
import org.json.JSONObject

object Json {
    fun parseEvents(s: String): List<Event> {
        // Anything not starting with '[' returns empty without an attempt to parse, including the
        // empty string and text with leading whitespace.
        if (!s.startsWith("[")) return emptyList()
        // A malformed array throws inside JSONArray and is caught here, so one bad payload loses
        // the whole batch rather than only the broken element.
        return runCatching {
            val list = JSONArray(s)
            (0 until list.length()).mapNotNull { list.optJSONObject(it)?.let(::parse) }
        }.getOrDefault(emptyList())
    }

    /**
     * Missing fields are not errors: org.json's optString gives "" and optInt and optLong give 0,
     * so an event can carry blank or zero values.
     */
    private fun parse(o: JSONObject): Event? = when (o.optString("t")) {
        "connecting" -> Event.Connecting(o.optString("stage"))
        "connected" -> Event.Connected(o.optString("peer"), o.optString("path"), o.optInt("w"), o.optInt("h"))
        "ready" -> Event.Ready(o.optInt("rtt"), o.optString("observed"))
        "ended" -> Event.Ended(o.optString("reason"))
        "failed" -> Event.Failed(o.optString("reason"))
        "toast" -> Event.Toast(o.optString("message"), o.optBoolean("error"))
        "online" -> Event.Online(o.optString("server"))
        "offline" -> Event.Offline(o.optString("reason"), o.optInt("retry"))
        "stats" -> Event.Stats(
            // an absent or non-finite fps and a negative kbps/rtt read back as null, not as zero
            o.optDouble("fps").takeIf { it.isFinite() }?.toFloat(),
            o.optInt("kbps", -1).takeIf { it >= 0 },
            o.optInt("rtt", -1).takeIf { it >= 0 },
            o.optInt("w"),
            o.optInt("h"),
        )
        "file_begin" -> Event.FileBegin(o.optLong("id"), o.optString("name"), o.optLong("total"), o.optString("dir"))
        "file_progress" -> Event.FileProgress(
            o.optLong("id"), o.optString("name"), o.optLong("done"), o.optLong("total"), o.optString("dir"),
        )
        "file_done" -> Event.FileDone(
            o.optLong("id"), o.optString("name"), o.optLong("total"), o.optString("dir"), o.optString("path"),
        )
        "file_failed" -> Event.FileFailed(o.optLong("id"), o.optString("reason"))
        "incoming_rejected" -> Event.IncomingRejected(o.optString("from"))
        "clipboard" -> Event.Clipboard(o.optString("text"))
        "permissions" -> {
            // only boolean grant flags are kept; other values are skipped
            val grants = o.optJSONObject("grants") ?: return null
            // For example, grants {"cam":true,"mic":"yes"} becomes {cam=true}.
            Event.Permissions(grants.keys().asSequence().filter { grants.opt(it) is Boolean }.associateWith(grants::getBoolean))
        }
        "lan_device" -> Event.LanDevice(o.optString("id"), o.optString("name"), o.optString("platform"), o.optString("addr"))
        else -> null
    }
}
