/*
 * Builds the Compose screens that hand a streaming host over to the Moonlight Android app (package
 * com.limelight). MoonlightSettings lets the user edit a host address, read a certificate identity
 * for it on an IO thread through SetupBridge, and save that identity and host in the private
 * "moonlight" SharedPreferences after explicit confirmation. MoonlightSettings and
 * MoonlightSessionButton both render MoonlightLaunch, which keys its state on its inputs, asks
 * Bridge.resolveStreamLine for a route and address, then copies the address and starts Moonlight.
 * Every direct-launch path is gated by directAllowed(policy).
 */
package com.dorsalor.remote.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.dorsalor.remote.core.NativeBridge
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.json.JSONArray
import org.json.JSONObject

private const val BRIDGE = "127.0.0.1:47989"
private const val OFFICIAL_RELEASE =
    "https://github.com/moonlight-stream/moonlight-android/releases/tag/v12.2"

/**
 * The settings screen and the session button read the same "host" and "identity" keys, so values
 * bound in settings become the fallback for session launches.
 */
private fun Context.moonlightPrefs() = getSharedPreferences("moonlight", Context.MODE_PRIVATE)

/**
 * Only these three policy strings permit direct Moonlight use; any other value, including an empty
 * or unknown one, disables reading identities, binding and launching.
 */
private fun directAllowed(policy: String) =
    policy in setOf("automatic", "ordered", "locked_signal")

/**
 * A missing launch intent raises the install prompt as the failure of the Result, and an exception
 * from startActivity is captured the same way instead of being thrown.
 */
fun openMoonlight(context: Context): Result<Unit> = runCatching {
    val pm = context.packageManager
    val launch = pm.getLaunchIntentForPackage("com.limelight")
        ?: error("未找到官方 Moonlight Android，请先安装。")
    context.startActivity(launch)
}

/**
 * The clipboard is written before Moonlight is started, so the address stays copied even when
 * launching fails; the returned text is either the paste hint or the failure's message.
 */
private fun copyAndOpen(context: Context, host: String): String {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("Sunshine 主机", host))
    return openMoonlight(context).fold(
        onSuccess = { "已复制主机地址 $host，在 Moonlight 中点 + 粘贴。" },
        onFailure = { it.message ?: "无法打开 Moonlight" }
    )
}

@Composable
fun MoonlightSettings(
    selectedHost: String? = null,
    hosts: List<String> = emptyList(),
    policy: String = "automatic"
) {
    val context = LocalContext.current
    val prefs = remember { context.moonlightPrefs() }
    // Keyed on selectedHost and hosts, so a new selection or list discards manual edits; the field
    // prefers the selected host, then the first listed host, then the saved host, then an empty
    // string.
    var host by remember(selectedHost, hosts) {
        mutableStateOf(
            selectedHost
                ?: hosts.firstOrNull()
                ?: prefs.getString("host", "").orEmpty()
        )
    }
    var identity by remember { mutableStateOf(prefs.getString("identity", "").orEmpty()) }
    // Keyed on host and policy, so any keystroke in the host field or any policy change clears an
    // identity still waiting for confirmation.
    var pending by remember(host, policy) { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // These wrappers let the coroutine, after its IO work, compare against the host and policy of
    // the latest composition rather than those captured at click time. For example, click with "a"
    // and then type "ab" while busy: target "a" differs from trustedHost "ab", so the result is
    // shown only as a message and never offered for binding.
    val trustedHost by rememberUpdatedState(host.trim())
    val trustedPolicy by rememberUpdatedState(policy)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Moonlight 串流", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = host,
            onValueChange = { host = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("主机地址") },
            singleLine = true
        )
        Text("已绑定主机标识：${identity.ifEmpty { "尚未确认" }}")
        OutlinedButton(
            onClick = {
                val target = host.trim()
                busy = true; pending = ""; message = "正在读取主机标识…"
                scope.launch {
                    withContext(Dispatchers.IO) {
                        runCatching {
                            // checkNotNull turns a null pairHost result into an
                            // IllegalStateException, which getOrElse reports as a missing identity
                            // followed by the exception text.
                            val result = SetupBridge().use { bridge ->
                                parseCertificateIdentity(
                                    checkNotNull(bridge.pairHost(target))
                                )
                            }
                            when {
                                target != trustedHost ->
                                    "主机已变化，请重新点击读取标识。"
                                !directAllowed(trustedPolicy) ->
                                    "切换到强制指定/中继后，已禁用直连 Moonlight。"
                                else -> "请确认 Moonlight 显示相同标识。\n$result"
                            }
                        }.getOrElse {
                            "未检测到 Sunshine 主机标识。$it"
                        }
                    }.let { next ->
                        busy = false
                        // Only offer the identity for binding if host and policy are still the ones it was read for
                        if (target == trustedHost && directAllowed(trustedPolicy) &&
                            next.startsWith("请确认")) {
                            pending = next
                            message = ""
                        } else {
                            pending = ""
                            message = next
                        }
                    }
                }
            },
            enabled = directAllowed(policy) && !busy && host.isNotBlank()
        ) { Text("读取主机标识") }
        // The bind button appears only while a confirmation is pending and direct use is still
        // allowed; binding saves the pending text together with the current trimmed host.
        if (pending.isNotEmpty() && directAllowed(policy)) {
            Text(pending)
            Button(onClick = {
                identity = pending
                prefs.edit().putString("identity", identity).putString("host", host.trim()).apply()
                pending = ""
                message = "主机已绑定"
            }) { Text("确认并绑定") }
        }
        Text("已核对 Moonlight Android 12.1 和 12.2 的启动入口。首次连接请在 Moonlight 点 + 粘贴主机地址，点选主机，将显示的 PIN 输入被控机 Sunshine，再选择应用开始串流。分辨率、码率和帧率请在 Moonlight 设置中调整。")
        // Settings passes handle 0L; with an empty host list the trimmed field value is used, so
        // an empty field yields a one-element list holding an empty string.
        MoonlightLaunch(0L, hosts.ifEmpty { listOf(host.trim()) }, policy, identity)
        if (message.isNotEmpty()) Text(message)
    }
}

@Composable
fun MoonlightSessionButton(handle: Long, hosts: List<String>, policy: String) {
    // The preferences are read again on every recomposition; an empty hosts list falls back to the
    // saved host, and the saved identity is always used.
    val prefs = LocalContext.current.moonlightPrefs()
    MoonlightLaunch(
        handle,
        hosts.ifEmpty { listOf(prefs.getString("host", "").orEmpty()) },
        policy,
        prefs.getString("identity", "").orEmpty()
    )
}

@Composable
private fun MoonlightLaunch(
    handle: Long,
    hosts: List<String>,
    policy: String,
    identity: String
) {
    // Reset the launch state whenever any of the inputs change
    key(handle, hosts, policy, identity) {
        // A resolved address therefore cannot be reused after the handle, host list, policy or
        // identity changes.
        MoonlightLaunchContent(handle, hosts, policy, identity)
    }
}

@Composable
private fun MoonlightLaunchContent(
    handle: Long,
    hosts: List<String>,
    policy: String,
    identity: String
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These states are remembered before either early return, so they persist across
    // recompositions no matter which branch is shown.
    var target by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    if (!directAllowed(policy)) {
        Text("强制指定中继时已禁用 Moonlight。官方应用自行选择连接地址，可继续使用轻舟会话。")
        return
    }
    var installed by remember { mutableStateOf(context.packageManager.getLaunchIntentForPackage("com.limelight") != null) }
    // Installation is checked again on every resume, so coming back with Moonlight installed swaps
    // the install button for the launch button.
    LifecycleResumeEffect(context) {
        installed = context.packageManager.getLaunchIntentForPackage("com.limelight") != null
        onPauseOrDispose {}
    }
    if (!installed) {
        // A failed startActivity, such as when no app can open the link, is reported in message
        // instead of crashing.
        TextButton(onClick = {
            if (runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(OFFICIAL_RELEASE))) }.isFailure)
                message = "无法打开官方下载页面"
        }) { Text("安装官方 Moonlight") }
        if (message.isNotEmpty()) Text(message)
        return
    }
    OutlinedButton(
        onClick = {
            busy = true; message = "正在选择串流线路…"; target = ""
            scope.launch {
                withContext(Dispatchers.IO) {
                    runCatching {
                        // Any exception from the bridge becomes a failed Result, and busy is
                        // cleared back on the composition scope whether resolution succeeded or
                        // not.
                        Bridge().use { bridge ->
                            bridge.resolveStreamLine(
                                handle = handle,
                                hosts = hosts,
                                serverIdentity = identity,
                                policy = policy
                            )
                        }
                    }
                }.let { result ->
                    busy = false
                    // The result is destructured into route and address; only the four known route
                    // names get their own label, and every other value is shown as the Sunshine
                    // relay line.
                    result.onSuccess { (route, address) ->
                        target = address
                        message = "已选择" + when (route) {
                            "local" -> "局域网"
                            "local_wake" -> "唤醒后局域网"
                            "remote" -> "远程"
                            "ordered" -> "指定"
                            else -> "Sunshine 中继"
                        } + "线路。"
                        message += "\n" + copyAndOpen(context, address)
                    }.onFailure { message = "串流线路选择失败。$it" }
                }
            }
        },
        enabled = !busy
    ) { Text("选择线路并复制 + 打开") }
    if (target.isNotEmpty()) {
        // Reuses the address from the last successful resolution without calling the bridge again.
        Button(onClick = { message = copyAndOpen(context, target) }) { Text("再次复制 + 打开") }
    }
    if (message.isNotEmpty()) Text(message)
}

/** Reads a streaming host's certificate through the engine's Sunshine probe. */
internal class SetupBridge : AutoCloseable {
    /** The host's certificate as PEM text, or null when the probe read none. */
    fun pairHost(host: String): String? = NativeBridge.nativeSunshineProbe(host).ifBlank { null }
    override fun close() {}
}

/** A readable identity of a PEM certificate: its subject and SHA-256 fingerprint. */
internal fun parseCertificateIdentity(pem: String): String {
    val cert = CertificateFactory.getInstance("X.509")
        .generateCertificate(pem.byteInputStream()) as X509Certificate
    val fingerprint = MessageDigest.getInstance("SHA-256").digest(cert.encoded)
        .joinToString(":") { "%02X".format(it) }
    return "${cert.subjectX500Principal.name}\nSHA-256 $fingerprint"
}

/** Picks the stream line Moonlight is pointed at. */
internal class Bridge : AutoCloseable {
    /**
     * With a session handle the engine relays the stream, listening at BRIDGE; without one the
     * engine picks a host of the list directly. Returns (route, address).
     */
    fun resolveStreamLine(handle: Long, hosts: List<String>, serverIdentity: String, policy: String): Pair<String, String> {
        if (handle != 0L) {
            val route = NativeBridge.nativeStartSunshineStream(handle)
            check(route.isNotEmpty()) { "没有正在进行的会话" }
            return route to BRIDGE
        }
        val line = JSONObject(NativeBridge.nativeSunshineDirect(JSONArray(hosts).toString(), policy, serverIdentity))
        return line.getString("route") to line.getString("address")
    }
    override fun close() {}
}
