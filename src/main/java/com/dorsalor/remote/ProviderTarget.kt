/*
 * Describes what one provider page may load: its start URI, the host and port navigation must stay
 * on, and which bundled assets directory, if any, serves it. Instances come only from nodes(),
 * which points at the bundled node list, and from selected(). selected() turns a URL chosen on
 * that list into either a remote OSMIUM page or a bundled CROSSDESK page with checked server
 * addresses.
 */
package com.dorsalor.remote

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

data class ProviderTarget private constructor(val provider: WebProvider, val page: URI, val assetsDirectory: String?) {
    val managesNodes get() = assetsDirectory == "nodes"

    fun allowsNavigation(url: String) = parse(url)?.let {
        it.scheme.equals("https", true) &&
                it.rawUserInfo == null &&
                page.host.equals(it.host, true) &&
                port(page) == port(it)
    } == true

    fun asset(url: String): String? {
        val directory = assetsDirectory ?: return null
        if (!allowsNavigation(url)) return null
        val path = URI(url).path ?: return null
        if (!path.startsWith("/providers/$directory/")) return null
        // Every segment after the leading slash must be a plain name.
        // "/providers/nodes/index.html" yields "nodes/index.html", while ".", "..", or an empty
        // segment from "//" or a trailing slash yields null.
        val segments = path.split('/').drop(1)
        return path.removePrefix("/providers/")
            .takeIf { segments.all { SEGMENT.matches(it) && it != "." && it != ".." } }
    }

    fun selected(url: String): ProviderTarget? {
        if (!managesNodes) return null
        val uri = parse(url) ?: return null
        // For OSMIUM, any URL off the node page's own origin becomes the remote page, provided it
        // passes endpoint with https.
        if (provider == WebProvider.OSMIUM) return if (allowsNavigation(url)) null else remoteOsmium(uri)
        if (!allowsNavigation(url) || uri.rawPath != "/providers/crossdesk/index.html" || uri.rawQuery != null) return null
        // The fragment holds entries separated by "&". An empty fragment gives one empty entry,
        // which then fails the "server=" check.
        val values = uri.rawFragment.orEmpty().split('&')
        val modes = values.filter { it.startsWith("mode=") }
        if (modes.size > 1 || modes.any { it != "mode=parallel" && it != "mode=sequential" }) return null
        val servers = values - modes.toSet()
        if (servers.size !in 1..32) return null
        // The returns inside this inline map leave selected() itself, so one bad server entry
        // rejects the whole selection. Each good address is re-encoded from its parsed URI.
        val selected = servers.map { value ->
            if (!value.startsWith("server=")) return null
            val address = runCatching { URLDecoder.decode(value.substringAfter('='), "UTF-8") }.getOrNull() ?: return null
            val node = parse(address) ?: return null
            if (!endpoint(node, "wss")) return null
            "server=${URLEncoder.encode(node.toASCIIString(), "UTF-8")}"
        }
        return ProviderTarget(
            WebProvider.CROSSDESK,
            URI("https://crossdesk.dorsalor.invalid/providers/crossdesk/index.html#${(selected + modes).joinToString("&")}"),
            "crossdesk"
        )
    }

    companion object {
        private val SEGMENT = Regex("[A-Za-z0-9._-]+")

        fun nodes(provider: WebProvider) = ProviderTarget(
            provider,
            URI("https://nodes.dorsalor.invalid/providers/nodes/index.html#${provider.name.lowercase()}"),
            "nodes"
        )

        private fun remoteOsmium(uri: URI) = uri.takeIf { endpoint(it, "https") }?.let {
            ProviderTarget(WebProvider.OSMIUM, it, null)
        }

        private fun parse(url: String) = runCatching { URI(url) }.getOrNull()
        private fun port(uri: URI) = if (uri.port == -1) 443 else uri.port
        /**
         * A missing host makes the comparison with false fail, so host-less URIs are rejected
         * along with hosts ending in ".invalid". Port -1 means none was given.
         */
        private fun endpoint(uri: URI, scheme: String) = uri.scheme.equals(scheme, true) &&
                uri.host?.endsWith(".invalid", true) == false &&
                uri.rawUserInfo == null &&
                uri.rawQuery == null &&
                uri.rawFragment == null &&
                uri.port in -1..65535 && uri.port != 0
    }
}
