/*
 * The screen shown while the engine is in a session. A RemoteView in an AndroidView draws the
 * remote desktop and takes touch and keys; a toolbar above it holds the session's actions
 * (disconnect, soft keyboard and modifier keys, clicks, scroll, fit mode, reset, touchpad mode,
 * secondary screen, sending the clipboard or a file, a video settings card over the view). A header shows the target,
 * the paths, the engine's stats and the permissions the peer denied. Engine events put received
 * clipboard text on the device clipboard and drive a transfer list whose received files open
 * through openFile.
 */
package com.dorsalor.remote.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.FitScreen
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.automirrored.filled.ScreenShare
import androidx.compose.material.icons.automirrored.filled.StopScreenShare
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorsalor.remote.NodePlan
import com.dorsalor.remote.Prefs
import com.dorsalor.remote.core.Engine
import com.dorsalor.remote.core.Event
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The toolbar's modifier keys as RemoteKeyboard's host codes. */
private val MODIFIER_KEYS = listOf("Ctrl" to 17, "Alt" to 18, "Shift" to 16, "Win" to 91)
private val PERMISSION_NAMES = mapOf("keyboard" to "键盘", "clipboard" to "剪贴板", "file" to "文件", "audio" to "音频")
private val PATH_NAMES = mapOf("lan" to "局域网直连", "p2p" to "点对点", "relay" to "中继")

@Composable
internal fun SessionScreen(
    snack: SnackbarHostState,
    target: String,
    handshakePath: String,
    path: String,
    nodeState: NodePlan,
    onDisconnect: () -> Unit,
    secondaryOn: Boolean,
    onSetSecondary: (RemoteView?) -> Unit,
) {
    val ctx = LocalContext.current
    val engine = Engine.instance
    val scope = rememberCoroutineScope()
    // Video settings and touchpad mode are kept per peer.
    val prefs = remember(target) { Prefs(ctx, target) }
    val view = remember { RemoteView(ctx) }
    // The render loop ends with the screen; App keys the screen on the session, so a new session
    // builds a new view.
    DisposableEffect(view) { onDispose { view.stopLoop() } }
    val stats by engine.stats.collectAsStateWithLifecycle()
    val permissions by engine.permissions.collectAsStateWithLifecycle()
    var touchpad by remember(prefs) { mutableStateOf(prefs.touchpad) }
    var modifiers by remember { mutableStateOf(emptySet<Int>()) }
    var keyboardShown by remember { mutableStateOf(false) }
    var fit by remember { mutableStateOf(view.fitMode) }
    var videoOpen by remember { mutableStateOf(false) }
    var transfers by remember { mutableStateOf(listOf<Tx>()) }
    // Paths of finished received files by transfer id: those rows get an open action.
    val received = remember { mutableStateMapOf<Long, String>() }
    val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    fun notify(message: String) { scope.launch { snack.showSnackbar(message) } }
    // A row is replaced in place by id, or appended when the transfer is new.
    fun put(tx: Tx) {
        transfers = if (transfers.any { it.id == tx.id }) transfers.map { if (it.id == tx.id) tx else it } else transfers + tx
    }

    // The peer's saved video settings are sent once when the session starts.
    LaunchedEffect(prefs) { sendVideo(engine, prefs) }
    LaunchedEffect(Unit) {
        engine.events.collect { event ->
            when (event) {
                is Event.Clipboard -> {
                    clipboard.setPrimaryClip(ClipData.newPlainText("dorsalor", event.text))
                    notify("已收到远端剪贴板")
                }
                is Event.FileBegin -> put(Tx(event.id, event.name, 0f, event.dir))
                is Event.FileProgress -> put(Tx(event.id, event.name,
                    if (event.total > 0) event.done.toFloat() / event.total else 1f, event.dir))
                is Event.FileDone -> {
                    put(Tx(event.id, event.name, 1f, event.dir))
                    if (event.dir == "in") received[event.id] = event.path
                    notify(if (event.dir == "in") "已接收 ${event.name}" else "已发送 ${event.name}")
                }
                // The engine reports the reason with an error toast, which App shows.
                is Event.FileFailed -> transfers = transfers.filter { it.id != event.id }
                else -> {}
            }
        }
    }
    // The picked document is copied into the cache folder that file_paths covers, then sent.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            val sent = withContext(Dispatchers.IO) {
                runCatching { engine.sendFile(copyToCache(ctx, uri)) }.isSuccess
            }
            if (!sent) notify("无法读取所选文件")
        }
    }

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
            Text("$target · 经 ${handshakePath.ifBlank { "-" }} · ${PATH_NAMES[path] ?: path.ifBlank { "-" }}",
                style = MaterialTheme.typography.labelLarge)
            Text(statsLine(stats), style = MaterialTheme.typography.labelSmall)
            val denied = permissions.orEmpty().filterValues { !it }.keys.map { PERMISSION_NAMES[it] ?: it }
            if (denied.isNotEmpty()) Text("对方未授权：" + denied.joinToString("、"),
                style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            Tool(Icons.Filled.LinkOff, "断开连接", onDisconnect)
            IconToggleButton(checked = keyboardShown, onCheckedChange = {
                keyboardShown = it
                if (it) view.showKeyboard() else view.hideKeyboard()
            }) { Icon(Icons.Filled.Keyboard, "键盘") }
            MODIFIER_KEYS.forEach { (label, code) ->
                FilterChip(selected = code in modifiers, label = { Text(label) }, onClick = {
                    modifiers = if (code in modifiers) modifiers - code else modifiers + code
                    view.ime.keyboard.modifiers = modifiers
                }, modifier = Modifier.padding(horizontal = 2.dp))
            }
            // RemoteDrag's buttons: 0 is the left button, 1 the right (a long press).
            TextButton(onClick = { view.clickButton(0) }) { Text("左键") }
            TextButton(onClick = { view.clickButton(1) }) { Text("右键") }
            // Negative steps scroll up, as RemoteViewport sends for two fingers moving down.
            Tool(Icons.Filled.KeyboardArrowUp, "向上滚动") { view.scroll(-1) }
            Tool(Icons.Filled.KeyboardArrowDown, "向下滚动") { view.scroll(1) }
            Tool(if (fit == RemoteView.FitMode.FIT) Icons.Filled.FitScreen else Icons.Filled.Fullscreen,
                if (fit == RemoteView.FitMode.FIT) "显示方式：适应" else "显示方式：填满") { fit = view.cycleFitMode() }
            Tool(Icons.Filled.CenterFocusStrong, "重置视图") { view.resetView() }
            IconToggleButton(checked = touchpad, onCheckedChange = { touchpad = it; prefs.touchpad = it; view.setTouchpad(it) }) {
                Icon(Icons.Filled.TouchApp, "触控板模式")
            }
            IconToggleButton(checked = secondaryOn, onCheckedChange = { onSetSecondary(view) }) {
                Icon(if (secondaryOn) Icons.AutoMirrored.Filled.StopScreenShare else Icons.AutoMirrored.Filled.ScreenShare,
                    if (secondaryOn) "关闭副屏" else "开启副屏")
            }
            Tool(Icons.Filled.ContentPaste, "发送剪贴板") {
                val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(ctx)?.toString().orEmpty()
                if (text.isEmpty()) notify("剪贴板是空的") else { engine.clipboard(text); notify("已发送剪贴板") }
            }
            Tool(Icons.Filled.UploadFile, "发送文件") { pick.launch(arrayOf("*/*")) }
            Tool(Icons.Filled.Tune, "视频设置") { videoOpen = true }
        }
        if (transfers.isNotEmpty()) {
            Column(Modifier.fillMaxWidth().heightIn(max = 144.dp).verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
                transfers.forEach { tx ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text((if (tx.dir == "in") "接收 " else "发送 ") + tx.name, Modifier.weight(1f))
                        LinearProgressIndicator(progress = { tx.progress }, modifier = Modifier.width(96.dp))
                        received[tx.id]?.let { file -> TextButton(onClick = { openFile(ctx, file) }) { Text("打开") } }
                    }
                }
            }
        }
        Box(Modifier.fillMaxWidth().weight(1f)) {
            AndroidView(factory = { view.apply { setTouchpad(touchpad) } }, modifier = Modifier.fillMaxSize())
            if (videoOpen) VideoPanel(prefs, { MoonlightSessionButton(engine.handle(), nodeState.sunshineHosts, nodeState.mode) }) { applied ->
                videoOpen = false
                if (applied) { sendVideo(engine, prefs); notify("视频设置已应用") }
            }
        }
    }
}

@Composable
private fun Tool(icon: ImageVector, description: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(icon, description) }
}

/** fps, bitrate, round trip and size of the running stream, "-" where the engine gave none. */
private fun statsLine(s: Event.Stats?): String = if (s == null) "等待统计…" else
    "${s.fps?.let { "%.0f".format(it) } ?: "-"} fps · ${s.kbps ?: "-"} kbps · RTT ${s.rtt ?: "-"} ms · ${s.w}×${s.h}"

/** Sends the stored video settings of the peer's current mode to the engine. */
private fun sendVideo(engine: Engine, prefs: Prefs) {
    engine.videoMode(prefs.videoMode)
    engine.videoCustom(prefs.maxEdge, prefs.bitrate, prefs.fps)
    engine.videoPref(prefs.encodingQuality, prefs.fps)
    engine.setCodecPref(prefs.codecPref)
}

/** Copies a picked document into the cache folder under its display name and returns the copy's path. */
private fun copyToCache(ctx: Context, uri: Uri): String {
    val name = runCatching {
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment
    val file = File(ctx.cacheDir, name?.substringAfterLast('/')?.ifBlank { null } ?: "file")
    checkNotNull(ctx.contentResolver.openInputStream(uri)).use { input -> file.outputStream().use { input.copyTo(it) } }
    return file.absolutePath
}

/**
 * A card over the remote view that edits the peer's video values of one mode; each mode keeps its
 * own, so choosing a mode reloads them. Typed values are checked with parseVideoValue and applying
 * is refused while one is out of range. onDone(true) after saving; cancelling restores the mode
 * that was stored before.
 */
@Composable
private fun VideoPanel(prefs: Prefs, extra: @Composable () -> Unit, onDone: (Boolean) -> Unit) {
    val original = remember { prefs.videoMode }
    var mode by remember { mutableIntStateOf(original) }
    var edge by remember(mode) { mutableStateOf(prefs.maxEdge.toString()) }
    var rate by remember(mode) { mutableStateOf(mbps(prefs.bitrate)) }
    var fps by remember(mode) { mutableIntStateOf(prefs.fps) }
    var codec by remember(mode) { mutableIntStateOf(prefs.codecPref) }
    var quality by remember(mode) { mutableIntStateOf(prefs.encodingQuality) }
    val edgeValue = parseVideoValue(edge.trim(), rate = false)
    val kbps = parseVideoValue(rate.trim(), rate = true)
    Column(Modifier.padding(8.dp).verticalScroll(rememberScrollState())) {
        DeviceCard("视频设置") {
            Choice(listOf("流畅", "均衡", "高清"), mode) { prefs.videoMode = it; mode = it }
            OutlinedTextField(edge, { edge = it }, label = { Text("最长边（像素）") }, singleLine = true,
                isError = edgeValue == null, supportingText = { if (edgeValue == null) Text("需为 640–7680 的整数") })
            OutlinedTextField(rate, { rate = it }, label = { Text("码率（Mbps）") }, singleLine = true, isError = kbps == null,
                supportingText = { Text(if (kbps == null) "需为 0.5–100 Mbps，最多三位小数" else "${mbps(kbps)} Mbps") })
            Choice(listOf("30 帧", "60 帧"), if (fps < 60) 0 else 1) { fps = if (it == 0) 30 else 60 }
            Choice(listOf("自动", "图片", "H.264"), codec) { codec = it }
            Choice(listOf("低画质", "中画质", "高画质"), quality) { quality = it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(enabled = edgeValue != null && kbps != null, onClick = {
                    prefs.maxEdge = edgeValue!!; prefs.bitrate = kbps!!; prefs.fps = fps
                    prefs.codecPref = codec; prefs.encodingQuality = quality
                    onDone(true)
                }) { Text("应用") }
                TextButton(onClick = { prefs.videoMode = original; onDone(false) }) { Text("取消") }
            }
            HorizontalDivider()
            extra()
        }
    }
}

/** One row of chips; the chosen index is selected. */
@Composable
private fun Choice(labels: List<String>, chosen: Int, onChoose: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        labels.forEachIndexed { i, label -> FilterChip(selected = i == chosen, onClick = { onChoose(i) }, label = { Text(label) }) }
    }
}
