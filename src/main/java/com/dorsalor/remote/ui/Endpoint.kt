/*
 * Validates user-typed connection targets before any network use. serverEndpoint normalizes a
 * server host:port through java.net.URI and fills in a default port. isLanAddress is a regex-based
 * format check that uses isIpv4Literal. connectionFormError picks a message per ConnectionMethod.
 */
package com.dorsalor.remote.ui

import com.dorsalor.remote.Prefs
import java.net.URI

private val decimal = Regex("[0-9]+")
private val hostLabel = Regex("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?")
private val asciiLetter = Regex("[A-Za-z]")
private val deviceIdPattern = Regex("[0-9]{9}")

/** 校验并规范化 `主机:端口`；未给出端口时补上默认端口。 */
fun serverEndpoint(input: String, requirePort: Boolean = false): String? {
    val raw = input.trim()
    // Bare IPv6 text has more than one colon, so it is bracketed for URI parsing; "fe80::1"
    // becomes "[fe80::1]" and, having no port, gets a default one.
    val authority = if (raw.startsWith('[') || raw.count { it == ':' } <= 1) raw else "[$raw]"
    val parsed = runCatching { URI("tcp://$authority") }.getOrNull() ?: return null
    val host = parsed.host ?: return null
    // Rejects anything beyond host and port; a trailing colon parses as no port, and an all-digit
    // host like "12345" would otherwise pass as a name.
    if (parsed.rawUserInfo != null || parsed.rawQuery != null || parsed.rawFragment != null ||
        parsed.rawPath.orEmpty().isNotEmpty() || authority.endsWith(':') || host.all(Char::isDigit)
    ) return null
    val port = when {
        parsed.port in 1..65535 -> parsed.port
        // Out-of-range ports such as 0 fail, and a missing port fails only when requirePort is
        // set.
        parsed.port != -1 || requirePort -> return null
        else -> if (host == Prefs.OFFICIAL_SERVER.substringBefore(':')) 29964 else 21116
    }
    return "$host:$port"
}

private fun isIpv4Literal(host: String): Boolean {
    val parts = host.split('.')
    return parts.size == 4 && parts.all {
        it.matches(decimal) && (it.length == 1 || !it.startsWith('0')) && (it.toIntOrNull() ?: -1) in 0..255
    }
}

/** 局域网/日常输入使用的轻量格式预检。 */
internal fun isLanAddress(target: String): Boolean {
    val value = target.trim()
    val port = value.substringAfterLast(':', "")
    if (!port.matches(decimal)) return false
    if ((port.toIntOrNull() ?: 0) !in 1..65535) return false
    val host = value.substringBeforeLast(':')
    if (host.startsWith('[') && host.endsWith(']')) {
        val literal = host.substring(1, host.lastIndex)
        val zone = literal.substringAfter('%', "")
        // A zone after '%' must be decimal and fit an unsigned Int.
        if (literal.contains('%') && (!zone.matches(decimal) || zone.toUIntOrNull() == null)) return false
        val address = literal.substringBefore('%')
        val ipv4Suffix = address.substringAfterLast(':')
        if (ipv4Suffix.contains('.') && !isIpv4Literal(ipv4Suffix)) return false
        // URI must report exactly the bracketed text as its host.
        return runCatching { URI("tcp://$host").host == host }.getOrDefault(false)
    }
    if (isIpv4Literal(host)) return true
    val candidate = host.removeSuffix(".")
    if (candidate.length > 253 || !asciiLetter.containsMatchIn(candidate)) return false
    return candidate.split('.').all { it.matches(hostLabel) }
}

/** 联网前的确定性表单校验。返回 null 表示校验通过。 */
internal fun connectionFormError(method: ConnectionMethod, target: String, hasNode: Boolean): String? = when (method) {
    ConnectionMethod.DeviceId -> when {
        // The ID is checked before the node, so a malformed ID reports the ID message even when no
        // node is configured.
        !target.trim().matches(deviceIdPattern) -> "请输入对方的 9 位设备 ID。"
        !hasNode -> "通过设备 ID 连接需要配置节点。也可以使用局域网地址直接连接。"
        else -> null
    }
    ConnectionMethod.LanAddress -> when {
        target.isBlank() -> "请输入对方的局域网地址和端口。"
        !isLanAddress(target) -> "局域网地址格式不正确，请输入 主机:端口。"
        else -> null
    }
}
