/*
 * Builds the account screens: a sign-in panel that runs a device-code login against a user-entered
 * gateway, and a device list for the signed-in account. All of it reads and writes one shared
 * AccountDirectory, whose token, deviceCode, busy and notice fields decide what each card shows.
 * Button actions go through perform, which lets only one directory call run at a time and turns
 * its failures into notice text. DirectoryEffects starts the background work: it watches the
 * authorization while a token exists, and polls a pending device code on its interval until it
 * succeeds, expires or is replaced.
 */
package com.dorsalor.remote.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shared card frame with a title and a column of content spaced 8dp apart; both account cards
 * below use it.
 */
@Composable
internal fun DeviceCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

// Runs one directory action at a time and turns failures into a user-facing notice.
private suspend fun AccountDirectory.perform(action: suspend () -> Unit) {
    // A second click while an action runs is dropped silently, with no queueing. The busy flag is
    // also what disables the buttons that call perform.
    if (busy) return
    busy = true
    try {
        // The previous notice is cleared first, so a success leaves no stale error on screen.
        notice = ""
        action()
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the launching scope can stop normally and no error notice is
        // shown. The finally block still resets busy.
        throw error
    } catch (error: Exception) {
        // A 401 from the account service means the stored login is no longer accepted. The login
        // is cleared, so the panels fall back to the sign-in form.
        if (error is AccountError && error.status == 401) {
            clearLogin()
            notice = "授权已过期，请重新登录。"
        } else {
            notice = when (error) {
                is IllegalArgumentException -> "请输入有效的 HTTPS 网关地址。"
                is AccountError -> error.message.orEmpty()
                else -> "无法访问账号服务，请检查网关地址和网络后重试。"
            }
        }
    } finally {
        // Runs on success, failure and cancellation alike, so busy can never stay stuck on.
        busy = false
    }
}

@Composable
internal fun DirectoryEffects(directory: AccountDirectory) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The effect is keyed on the token, so it restarts when the user logs in or out. With no token
    // it does nothing.
    LaunchedEffect(lifecycle, directory.token) {
        if (directory.token.isNotEmpty()) {
            // watchAuthorization runs only while the screen is resumed. It is cancelled when the
            // screen is paused and started again on resume.
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                directory.watchAuthorization()
            }
        }
    }

    // Polls the device authorization until it succeeds, expires or the challenge changes.
    LaunchedEffect(directory.deviceCode) {
        val code = directory.deviceCode
        if (code.isEmpty()) return@LaunchedEffect
        // The interval is a local copy, so a slow_down reply lengthens only this polling loop.
        var interval = directory.interval
        if (directory.deviceCode != code) return@LaunchedEffect
        // The first poll waits one full interval; the value is multiplied by 1000 because delay
        // takes milliseconds.
        delay(interval * 1_000)
        while (true) {
            // expires is compared with System.currentTimeMillis, so it is read as epoch
            // milliseconds. Expiry is checked before each poll.
            if (System.currentTimeMillis() >= directory.expires) {
                directory.clearChallenge()
                directory.notice = "授权码已过期，请重新获取。"
                return@LaunchedEffect
            }
            try {
                directory.poll(code)
            } catch (error: CancellationException) {
                throw error
            } catch (error: AccountError) {
                // A pending reply keeps the interval unchanged. A slow_down reply adds 5 up to a
                // cap of 120, so 5 becomes 10, and 118 becomes 120. Any other reason discards the
                // challenge.
                when (error.reason) {
                    "authorization_pending" -> Unit
                    "slow_down" -> interval = (interval + 5).coerceAtMost(120)
                    else -> {
                        directory.clearChallenge()
                        directory.notice = "授权已失效，请重新获取授权码。"
                    }
                }
            } catch (_: Exception) {
                // Network or other failures only set a notice; the loop keeps polling with the
                // same interval.
                directory.notice = "暂时无法查询授权状态，将自动重试。"
            }
            // Checked after every poll and before sleeping, so a cleared or replaced challenge
            // stops this loop. A new deviceCode starts a fresh effect anyway.
            if (directory.deviceCode != code) return@LaunchedEffect
            delay(interval * 1_000)
        }
    }
}

@Composable
internal fun AccountPanel(directory: AccountDirectory) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Edits to the gateway field survive configuration changes. The field starts from the
    // directory's current origin.
    var origin by rememberSaveable { mutableStateOf(directory.origin) }
    DeviceCard("账号") {
        // The branches are checked in order: a token shows the signed-in account, a pending device
        // code shows the challenge, and otherwise the sign-in form.
        when {
            directory.token.isNotEmpty() -> {
                Text(directory.account)
                Text(directory.origin, style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { scope.launch { directory.perform { directory.logout() } } }, enabled = !directory.busy) {
                    Text("退出登录")
                }
            }
            directory.deviceCode.isNotEmpty() -> {
                Text("在浏览器中输入授权码")
                Text(directory.userCode, style = MaterialTheme.typography.headlineSmall)
                // The user code is copied before the browser opens, so it can be pasted on the
                // page.
                Button(
                    onClick = {
                        clipboard.setText(AnnotatedString(directory.userCode))
                        try {
                            // Requiring the BROWSABLE category limits the intent to apps that
                            // accept web links. If none exists, the failure is shown as a notice.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(directory.browserUrl)).addCategory(Intent.CATEGORY_BROWSABLE)
                            )
                        } catch (_: ActivityNotFoundException) {
                            directory.notice = "没有可用的浏览器。"
                        }
                    }
                ) {
                    Text("打开浏览器并复制授权码")
                }
                // Dropping the challenge also ends the polling loop in DirectoryEffects and brings
                // back the sign-in form.
                TextButton(
                    onClick = { directory.clearChallenge(); directory.notice = "" }
                ) {
                    Text("重新获取授权码")
                }
            }
            else -> {
                OutlinedTextField(
                    value = origin,
                    onValueChange = { origin = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("账号服务") },
                    placeholder = { Text("https://gateway.example.com") },
                    singleLine = true
                )
                Text("登录后可查看账号设备。远程连接仍需设备授权。", style = MaterialTheme.typography.bodyMedium)
                // The typed origin is passed as entered, without trimming. An
                // IllegalArgumentException from requestDeviceCode becomes the invalid-gateway
                // notice in perform.
                Button(onClick = { scope.launch { directory.perform { directory.requestDeviceCode(origin) } } }, enabled = !directory.busy && origin.isNotBlank()) {
                    Text("登录账号")
                }
            }
        }
        // Shown under every branch, so errors from polling and from perform both appear here.
        if (directory.notice.isNotEmpty()) Text(directory.notice)
    }
}

@Composable
internal fun AccountDevices(directory: AccountDirectory, openAccount: () -> Unit, fill: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Both page sizes are keyed on the account, so switching accounts resets each list to its
    // first 12 rows.
    var visibleDeviceCount by rememberSaveable(directory.account) { mutableIntStateOf(12) }
    var visibleTailDeviceCount by rememberSaveable(directory.account) { mutableIntStateOf(12) }
    val context = LocalContext.current
    var showTaskEntrances by rememberSaveable { mutableStateOf(false) }
    DeviceCard("账号设备") {
        if (directory.token.isEmpty()) {
            Text("登录后可查看此账号的设备。")
            TextButton(onClick = openAccount) { Text("打开账号登录") }
        } else {
            Text(directory.account, style = MaterialTheme.typography.bodySmall)
            when {
                // A notice takes the place of the empty-list text. The list itself still renders
                // beneath it.
                directory.notice.isNotEmpty() -> Text(directory.notice)
                directory.devices.isEmpty() -> Text(if (directory.busy) "正在加载设备…" else "暂无账号设备。")
            }
            directory.devices.take(visibleDeviceCount).forEach { device ->
                HorizontalDivider()
                // A device with a blank name is shown by its id.
                Text(device.name.ifBlank { device.id })
                // Blank parts are dropped before joining, so a missing platform leaves no empty
                // separator.
                Text(listOf(device.id, device.platform, if (device.online) "在线" else "离线").filter { it.isNotBlank() }.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                // The last-seen time is shown only for offline devices and only when lastSeen is
                // inside this range. It is read as seconds, so it is multiplied by 1000 for Date.
                if (!device.online && device.lastSeen in 1..253402300799) {
                    val seen = DateFormat.getDateTimeInstance().format(Date(device.lastSeen * 1_000))
                    Text("上次在线 · $seen", style = MaterialTheme.typography.bodySmall)
                }
                TextButton(onClick = { fill(device.id) }) { Text("填入此设备") }
            }
            // Each click adds 12 rows. With 30 devices the list shows 12, then 24, then 36, where
            // take stops at 30, and the button then hides.
            if (visibleDeviceCount < directory.devices.size) {
                TextButton(onClick = { visibleDeviceCount += 12 }) { Text("显示更多") }
            }
            // The read-only section appears only if there is a status message or at least one
            // device, and it has no fill action.
            if (directory.tailStatus.isNotEmpty() || directory.tailDevices.isNotEmpty()) {
                HorizontalDivider()
                Text("Tailscale 管理员配置的只读设备", style = MaterialTheme.typography.titleSmall)
                if (directory.tailStatus.isNotEmpty()) Text(directory.tailStatus)
                directory.tailDevices.take(visibleTailDeviceCount).forEach { device ->
                    Text(device.name)
                    Text(
                        (device.addresses + device.os)
                            .filter { it.isNotBlank() }
                            .joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                if (visibleTailDeviceCount < directory.tailDevices.size) {
                    TextButton(onClick = { visibleTailDeviceCount += 12 }) { Text("显示更多 Tailscale 设备") }
                }
            }
            // Reloads the lists through perform. While the reload runs, busy disables this button
            // and shows the loading text when the list is empty.
            TextButton(onClick = { scope.launch { directory.perform { directory.refreshDevices() } } }, enabled = !directory.busy) { Text("刷新设备") }
        }
        // The toggle is outside the token check, so the external links stay available when signed
        // out. Its state is not keyed on the account.
        TextButton(onClick = { showTaskEntrances = !showTaskEntrances }) {
            Text(if (showTaskEntrances) "收起任务入口" else "服务任务入口")
        }
        if (showTaskEntrances) {
            Text("用系统浏览器登录，在服务商页面查看该账号的设备。", style = MaterialTheme.typography.bodySmall)
            // Each entry opens a fixed external page in the system browser. A missing browser only
            // sets the directory notice.
            listOf(
                "Osmium 账号页" to "https://web.osmiumremote.org/",
                "Tailscale 设备页" to "https://login.tailscale.com/admin/machines"
            ).forEach { (title, url) ->
                TextButton(onClick = {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
                    try { context.startActivity(intent) } catch (_: ActivityNotFoundException) { directory.notice = "没有可用的浏览器。" }
                }) { Text("前往 $title") }
            }
        }
    }
}
