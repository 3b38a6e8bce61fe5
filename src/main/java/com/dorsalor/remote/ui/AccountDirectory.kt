/*
 * Keeps the account sign-in against a user-chosen gateway. accountOrigin checks a typed gateway
 * address and reduces it to a bare origin; verificationPage resolves verification paths against that
 * origin and rejects any result whose scheme or authority differs. AccountDirectory runs the OAuth 2.0
 * device authorization grant (RFC 8628) against that origin with HttpURLConnection and org.json on
 * the IO dispatcher, keeps its state Compose-observable for AccountPanels.kt, and stores the login
 * (origin, token, account) in the private "account" SharedPreferences. Every reply outside 2xx
 * becomes an AccountError carrying the status and the reply's OAuth "error" field.
 */
package com.dorsalor.remote.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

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

internal class AccountDirectory(ctx: Context) {
    private val sp = ctx.getSharedPreferences("account", Context.MODE_PRIVATE)

    /** The gateway origin without a trailing slash; kept after logout so the form is prefilled. */
    var origin by mutableStateOf(sp.getString("origin", null).orEmpty())
        private set
    var token by mutableStateOf(sp.getString("token", null).orEmpty())
        private set
    var account by mutableStateOf(sp.getString("account", null).orEmpty())
        private set
    var devices by mutableStateOf<List<DirectoryDevice>>(emptyList())
        private set
    var tailDevices by mutableStateOf<List<TailDevice>>(emptyList())
        private set
    /** The gateway's message about its Tailscale devices (e.g. not configured), empty when none. */
    var tailStatus by mutableStateOf("")
        private set

    // The pending device authorization; deviceCode is empty when there is none.
    var deviceCode by mutableStateOf("")
        private set
    var userCode by mutableStateOf("")
        private set
    var browserUrl by mutableStateOf("")
        private set
    /** Seconds between token polls, as the gateway asked (RFC 8628 default 5). */
    var interval by mutableStateOf(5L)
        private set
    /** When the device code expires, in epoch milliseconds. */
    var expires by mutableStateOf(0L)
        private set

    // Written by the callers: perform's one-at-a-time flag and the text shown under the cards.
    var busy by mutableStateOf(false)
    var notice by mutableStateOf("")

    /**
     * Starts a sign-in at the typed gateway. A bad address throws IllegalArgumentException from
     * accountOrigin, and a verification page on another origin throws it from verificationPage.
     */
    suspend fun requestDeviceCode(input: String) {
        val base = accountOrigin(input)
        val reply = call(base, "POST", "oauth/device_authorization", form = mapOf("client_id" to CLIENT_ID))
        // The complete address carries the user code, so the page opens already filled in.
        val page = reply.optString("verification_uri_complete").ifEmpty { reply.getString("verification_uri") }
        val url = verificationPage(base, page).toString()
        origin = base.toString().trimEnd('/')
        sp.edit().putString("origin", origin).apply()
        userCode = reply.getString("user_code")
        browserUrl = url
        interval = reply.optLong("interval", 5L).coerceAtLeast(0L)
        expires = System.currentTimeMillis() + reply.getLong("expires_in") * 1_000
        deviceCode = reply.getString("device_code")
    }

    /**
     * Asks once for the token of a pending device code. Until the user decides, the gateway's
     * refusal arrives as AccountError with reason authorization_pending or slow_down.
     */
    suspend fun poll(code: String) {
        val reply = call(
            accountOrigin(origin), "POST", "oauth/token", bearer = "",
            form = mapOf("grant_type" to DEVICE_GRANT, "device_code" to code, "client_id" to CLIENT_ID),
        )
        token = reply.getString("access_token")
        account = ""
        saveLogin()
        // The new token starts DirectoryEffects' watchAuthorization, which loads the account and devices.
        if (deviceCode == code) clearChallenge()
    }

    suspend fun refreshDevices() = loadDevices(token)

    /** Tells the gateway to revoke the token if it can be reached, then forgets the login anyway. */
    suspend fun logout() {
        try {
            call(accountOrigin(origin), "POST", "api/logout")
        } catch (_: IOException) {
        } catch (_: AccountError) {
        }
        clearLogin()
    }

    /**
     * Re-checks the login now and every minute while it runs (DirectoryEffects runs it while the
     * screen is resumed). A 401 clears the login; other failures wait for the next check.
     */
    suspend fun watchAuthorization() {
        while (token.isNotEmpty()) {
            try {
                loadAccount()
            } catch (error: AccountError) {
                if (error.status == 401) {
                    clearLogin()
                    notice = "授权已过期，请重新登录。"
                    return
                }
            } catch (_: IOException) {
            }
            delay(60_000)
        }
    }

    fun clearLogin() {
        token = ""
        account = ""
        devices = emptyList()
        tailDevices = emptyList()
        tailStatus = ""
        saveLogin()
    }

    fun clearChallenge() {
        deviceCode = ""
        userCode = ""
        browserUrl = ""
        expires = 0L
    }

    private fun saveLogin() {
        sp.edit().putString("origin", origin).putString("token", token).putString("account", account).apply()
    }

    // Replies that arrive after the login changed (logout, another sign-in) are dropped.
    private suspend fun loadAccount() {
        val login = token
        val name = call(accountOrigin(origin), "GET", "api/account", bearer = login).optString("account")
        if (token != login) return
        account = name
        saveLogin()
        loadDevices(login)
    }

    private suspend fun loadDevices(login: String) {
        val base = accountOrigin(origin)
        val listed = call(base, "GET", "api/devices", bearer = login).optJSONArray("devices").objects().map {
            DirectoryDevice(it.getString("id"), it.optString("name"), it.optString("platform"), it.optBoolean("online"), it.optLong("last_seen"))
        }
        val tail = call(base, "GET", "api/tailscale/devices", bearer = login)
        if (token != login) return
        devices = listed
        tailDevices = tail.optJSONArray("devices").objects().map {
            TailDevice(it.optString("name"), it.optJSONArray("addresses").items { index -> getString(index) }, it.optString("os"))
        }
        tailStatus = tail.optString("message")
    }

    /** One gateway request; the bearer token is sent when not empty, a form body when given. */
    private suspend fun call(
        base: URI, method: String, path: String, bearer: String = token, form: Map<String, String>? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val connection = base.resolve(path).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Accept", "application/json")
            if (bearer.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $bearer")
            if (form != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                val body = form.entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { it.readBytes().decodeToString() }.orEmpty()
            // An empty or non-JSON body (204 from logout, an HTML error page) reads as {}.
            val reply = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            if (status !in 200..299) throw AccountError(status, reply.optString("error"))
            reply
        } finally {
            connection.disconnect()
        }
    }

    private fun <T> JSONArray?.items(read: JSONArray.(Int) -> T): List<T> = List(this?.length() ?: 0) { this!!.read(it) }

    private fun JSONArray?.objects(): List<JSONObject> = items { getJSONObject(it) }

    private companion object {
        const val CLIENT_ID = "com.dorsalor.remote"
        const val DEVICE_GRANT = "urn:ietf:params:oauth:grant-type:device_code"
    }
}
