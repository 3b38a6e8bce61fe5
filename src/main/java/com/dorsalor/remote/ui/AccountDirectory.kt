/*
 * Checks a typed gateway address and reduces it to a bare origin, then resolves verification paths
 * against that origin and rejects any result whose scheme or authority differs.
 */
package com.dorsalor.remote.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import java.net.URI

internal fun accountOrigin(input: String): URI {
    val uri = URI(input.trim())
    // Plain HTTP is allowed only for loopback hosts, and a port of -1 means none was given.
    val validOrigin =
        uri.host != null && uri.userInfo == null && uri.rawQuery == null &&
            uri.rawFragment == null && (uri.rawPath ?: "").trimEnd('/').isEmpty() &&
            (uri.port == -1 || uri.port in 1..65535) &&
            (uri.scheme == "https" || (uri.scheme == "http" && uri.host in listOf("localhost", "127.0.0.1", "[::1]")))
    require(validOrigin) { "请输入账号网关的 HTTPS 地址" }
    // The result keeps only scheme, host and port, so it always ends in a single slash.
    return URI(uri.scheme, null, uri.host, uri.port, "/", null, null)
}

internal fun verificationPage(base: URI, path: String): URI {
    val endpoint = base.resolve(path)
    require(endpoint.scheme == base.scheme && endpoint.rawAuthority == base.rawAuthority && endpoint.userInfo == null) { "授权页面必须与网关同源" }
    return endpoint
}

// Placeholder until the account issue lands.
internal class AccountDirectory(ctx: android.content.Context) {
    var busy by androidx.compose.runtime.mutableStateOf(false)
    var notice by androidx.compose.runtime.mutableStateOf("")
    val token = ""; val account = ""; val origin = ""; val deviceCode = ""; val userCode = ""; val browserUrl = ""
    val interval = 5L; val expires = 0L
    val devices = emptyList<DirectoryDevice>(); val tailDevices = emptyList<TailDevice>(); val tailStatus = ""
    fun clearLogin() {}
    fun clearChallenge() {}
    suspend fun watchAuthorization() {}
    suspend fun poll(code: String) {}
    suspend fun logout() {}
    suspend fun requestDeviceCode(origin: String) {}
    suspend fun refreshDevices() {}
}
