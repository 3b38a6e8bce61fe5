/*
 * Builds the app's Compose UI: a Material theme wraps Root, which ties Prefs, AccountDirectory,
 * the process-wide Engine and ConnectionProgressState together. Engine state flows drive
 * recomposition. A single long-lived collector turns engine events into the stored recent peer,
 * snackbars and unlock requests. Root picks one screen in priority order: the live
 * session, then connection progress, then settings, then home. The node plan restarts the engine
 * whenever it changes, and connecting is refused until that restart has finished for the current
 * server. The helpers at the end hand URIs and local files to external viewer apps.
 */
package com.dorsalor.remote.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorsalor.remote.NodePlan
import com.dorsalor.remote.Prefs
import com.dorsalor.remote.ServerNode
import com.dorsalor.remote.core.Engine
import com.dorsalor.remote.core.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Primary colour shared by both the light and the dark scheme.
 */
private val Brand = Color(0xFF2C6EF2)

@Composable
fun DorsalorApp(invitation: String?, clearInvitation: () -> Unit) {
    // The scheme follows the system dark-mode setting on every composition, and only the listed
    // roles are overridden; every other role keeps the Material default.
    val scheme = if (isSystemInDarkTheme()) darkColorScheme(
        primary = Brand,
        primaryContainer = Color(0xFF183456), onPrimaryContainer = Color(0xFFD8E9FF),
        background = Color(0xFF0E1014),
        surface = Color(0xFF171A21), onSurface = Color(0xFFE8EAF0),
    ) else lightColorScheme(
        primary = Brand,
        primaryContainer = Color(0xFFE0EBFF), onPrimaryContainer = Color(0xFF122D55),
        background = Color(0xFFF5F7FB),
        surface = Color.White, onSurface = Color(0xFF1A1D24),
    )
    MaterialTheme(colorScheme = scheme) {
        Surface(Modifier.fillMaxSize()) { Root(invitation, clearInvitation) }
    }
}

@Composable
private fun Root(invitation: String?, clearInvitation: () -> Unit) {
    val ctx = LocalContext.current
    // Prefs and AccountDirectory are created once per Root composition, and the directory is given
    // the application context instead of the Activity.
    val prefs = remember { Prefs(ctx) }
    val directory = remember { AccountDirectory(ctx.applicationContext) }
    DirectoryEffects(directory)
    val engine = Engine.instance     // 进程级单例
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The node plan lives both in Compose state and in Prefs. applyPlan writes both, so the UI and
    // the persisted value never diverge.
    var nodePlan by remember { mutableStateOf(prefs.nodePlan) }
    fun applyPlan(plan: NodePlan) { prefs.nodePlan = plan; nodePlan = plan }
    // The server address is derived from the plan and recomputed only when nodePlan changes.
    val server = remember(nodePlan) { nodePlan.registration() }
    val onlineServer by engine.onlineServer.collectAsStateWithLifecycle()
    // 回到前台时:刷新局域网设备,并把待处理的 Tailnet 节点并入节点列表、设为选中。
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // 每次回到前台都刷新局域网设备列表
                engine.refreshLanDevices()
                // The pending Tailnet node is consumed once and cleared before it is applied, so
                // later resumes do not re-add it. Example with nodes [a(selected), b] and pending
                // b: the map gives a unselected and b selected, and the appended ServerNode(b,
                // true) is dropped by distinctBy, which keeps the first b. With pending c, both a
                // and b become unselected and c is appended as selected. Clearing lockedSignal and
                // forcedRelay also changes the restart keys below.
                prefs.pendingTailnet?.let { node ->
                    prefs.pendingTailnet = null
                    val current = prefs.nodePlan
                    val selection = (current.nodes.map { it.copy(selected = it.address == node) } +
                        ServerNode(node, true)).distinctBy { it.address }
                    applyPlan(current.copy(nodes = selection, lockedSignal = "", forcedRelay = ""))
                }
            }
        }
        lifecycle.addObserver(observer)
        // The observer is removed when the lifecycle changes or Root leaves composition, so
        // resumes never trigger duplicate observers.
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Peer and password start from Prefs and are written back on every edit in onPeer and onPwd,
    // so recreation reads them from Prefs again.
    var peer by remember { mutableStateOf(prefs.lastPeer) }
    var pwd by remember { mutableStateOf(prefs.lastPwd) }
    // The rememberSaveable initializer runs only on first entry. If both peer and server are blank
    // it chooses LanAddress; otherwise it infers the mode from the peer via forTarget.
    var connectionMode by rememberSaveable {
        val empty = peer.isBlank() && server.isBlank()
        mutableStateOf(if (empty) ConnectionMethod.LanAddress else ConnectionMethod.forTarget(peer))
    }                                                                  // 只在首次进入时推断连接方式
    var formError by rememberSaveable { mutableStateOf<String?>(null) }
    val inSession by engine.inSession.collectAsStateWithLifecycle()
    val mediaPeer by engine.peer.collectAsStateWithLifecycle()
    var showSettings by rememberSaveable { mutableStateOf(false) }
    var homePage by rememberSaveable { mutableStateOf(HomePage.Connect) }
    // A non-null invitation opens settings, which receive it as pendingInvite.
    LaunchedEffect(invitation) { if (invitation != null) showSettings = true }
    val sessionId by engine.sessionId.collectAsStateWithLifecycle()
    // Keyed on sessionId, so each new session starts with secondary off. Ended also resets it.
    val secondaryState = remember(sessionId) { mutableStateOf(false) }; var secondaryOn by secondaryState   // 每个会话都重新从关闭开始
    val currentSecondary by rememberUpdatedState(secondaryState)
    val lanDevices by engine.lanDevices.collectAsStateWithLifecycle()
    val signalOnline by engine.online.collectAsStateWithLifecycle()
    // 设置页打开时,返回键先关闭设置页。
    BackHandler(enabled = showSettings && !inSession) { showSettings = false }

    val startedServer by engine.startedServer.collectAsStateWithLifecycle()
    // preparedServer:已为其调用过 engine.start 的地址
    var preparedServer by remember { mutableStateOf<String?>(null) }
    // Stays true until engine.start has returned for the current server and the engine reports the
    // same startedServer. Example: when the server changes from x to y, preparedServer is still x,
    // so connecting is blocked until both values equal y.
    val starting = preparedServer != server || startedServer != server
    // A change to any key cancels the running coroutine and starts a new one. preparedServer is
    // nulled first so starting stays true throughout preparation. The codec preference is read per
    // peer, and "automatic" mode becomes the boolean flag.
    LaunchedEffect(server, nodePlan.mode, nodePlan.lockedSignal, nodePlan.forcedRelay) {
        preparedServer = null
        // 启动前的准备放在 IO 线程
        withContext(Dispatchers.IO) { prepareEngine(ctx, engine) }
        engine.codecPreference = Prefs(ctx, peer.trim()).codecPref
        engine.start(
            server, prefs.deviceId, prefs.deviceName,
            ctx.filesDir.absolutePath, ctx.noBackupFilesDir.absolutePath,
            nodePlan.lockedSignal, nodePlan.forcedRelay, nodePlan.mode == "automatic",
        )
        // Reached only if start returned without the effect being cancelled by a newer key.
        preparedServer = server
    }

    // Keyed on Unit, so events are collected for Root's whole lifetime. Snackbars run in separate
    // launches because showSnackbar suspends until dismissal, which would otherwise stall
    // collection.
    LaunchedEffect(Unit) {
        // 通过组合作用域弹出一条提示
        fun notify(message: String) {
            scope.launch { snack.showSnackbar(message) }
        }
        engine.events.collect { event ->
            when (event) {
                is Event.Connected -> prefs.recentPeer = event.peer
                is Event.Ended -> { currentSecondary.value = false }
                is Event.Toast -> {
                    // Only error toasts are shown. They are long snackbars with a copy action, and
                    // the clipboard is written only if the user taps that action.
                    if (event.isError) {
                        scope.launch {
                            val r = snack.showSnackbar(event.message, actionLabel = "复制", duration = SnackbarDuration.Long)
                            if (r == SnackbarResult.ActionPerformed) {
                                (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                                    .setPrimaryClip(ClipData.newPlainText("dorsalor", event.message))
                            }
                        }
                    }
                }
                is Event.Failed -> {
                    // 被拒绝时:冷却期内只提示,否则请求解禁。
                    val kind = when {
                        // The refusal kind comes from substring matches on the reason. When
                        // neither phrase matches, kind is null and no unlock flow runs.
                        event.reason.contains("被自己断开") -> "by_peer"
                        event.reason.contains("访问被拒绝") -> "by_gate"
                        else -> null
                    }
                    if (kind != null) {
                        // While unlockCooldownRemainingMs is positive, the user is only notified.
                        // Otherwise requestUnlock runs, and only when ctx is a FragmentActivity.
                        if (prefs.unlockCooldownRemainingMs() > 0) {
                            notify("此设备仍在冷却期(再次被拒将加重),请等到恢复后再尝试")
                        } else {
                            (ctx as? FragmentActivity)?.let { PairUnlock.requestUnlock(it, prefs, kind) }
                        }
                    }
                }
                else -> {}
            }
        }
    }

    // Returns false, without touching the engine, on a form error or while the engine is starting.
    // Otherwise it applies the target's codec preference and hands the trimmed target and password
    // to the progress state.
    fun connect(): Boolean {
        val target = peer.trim()
        formError = connectionFormError(connectionMode, target, server.isNotBlank())
        if (formError != null || starting) return false
        engine.setCodecPref(Prefs(ctx, target).codecPref)
        ConnectionProgressState.connect(target, pwd)
        return true
    }

    // Scaffold insets are applied only outside a session.
    Scaffold(snackbarHost = { SnackbarHost(snack) }, containerColor = MaterialTheme.colorScheme.background) { pad ->
        // 会话全屏（沉浸）时不扣 Scaffold 内边距，让画面铺满整屏。
        Box(
            Modifier
                .fillMaxSize()
                .then(if (inSession) Modifier else Modifier.padding(pad)),
            contentAlignment = Alignment.TopStart,
        ) {
            if (inSession) {
                // When sessionId changes, key discards the old SessionScreen state.
                key(sessionId) {
                    SessionScreen(
                        snack = snack,
                        target = mediaPeer.ifBlank { peer },
                        handshakePath = engine.connectionTarget,
                        path = ConnectionProgressState.path,
                        nodeState = nodePlan,
                        onDisconnect = remember(engine) { { engine.disconnect() } },
                        secondaryOn = secondaryOn,
                        onSetSecondary = { view: RemoteView? ->
                            val t = view?.visibleRemoteRect()
                            if (secondaryOn) {
                                // Turning secondary off sends -1 with zeros. Turning it on
                                // requires a visible remote rectangle, whose four values are
                                // forwarded; a null view or rectangle leaves it off.
                                engine.secondary(-1, 0, 0, 0)
                                secondaryOn = false
                            } else if (t != null) {
                                engine.secondary(t[0], t[1], t[2], t[3])
                                secondaryOn = true
                            }
                        },
                    )
                }
            } else if (ConnectionProgressState.stages.isNotEmpty()) {
                // The progress screen shows whenever stages exist outside a session, and Back
                // leaves it. Retry is offered only for targets that forTarget classifies as
                // LanAddress.
                BackHandler { ConnectionProgressState.leave() }
                ConnectionProgress(
                    peer = peer,
                    stages = ConnectionProgressState.stages,
                    failure = ConnectionProgressState.failure,
                    cancelling = ConnectionProgressState.cancelling,
                    direct = ConnectionMethod.forTarget(peer) == ConnectionMethod.LanAddress,
                    onLeave = remember { { ConnectionProgressState.leave() } },
                    onRetry = remember { { ConnectionProgressState.connect(peer.trim(), pwd) } },
                )
            } else when {
                // Settings take precedence over home. onlineServer is passed only while the signal
                // is online and is empty otherwise, and Back also clears the invitation.
                showSettings -> SettingsScreen(
                    directory = directory,
                    prefs = prefs,
                    nodeState = nodePlan,
                    onlineServer = onlineServer.takeIf { signalOnline } ?: "",
                    onBack = {
                        clearInvitation()
                        showSettings = false
                    },
                    onApplyNodeState = { applyPlan(it) },
                    pendingInvite = invitation,
                    onInviteConsumed = clearInvitation,
                )
                else -> HomeScreen(
                        page = homePage,
                        onPage = { homePage = it },
                        directory = directory,
                        myId = prefs.deviceId,
                        online = signalOnline,
                        lanDevices = lanDevices,
                        lanNodeAddress = onlineServer.takeIf { signalOnline && it.isNotBlank() }
                            ?: nodePlan.selected.firstOrNull() ?: "",
                        nodeState = nodePlan,
                        peer = peer,
                        onPeer = {
                            if (peer != it) formError = null
                            peer = it; prefs.lastPeer = it
                        },
                        pwd = pwd,
                        onPwd = { pwd = it; prefs.lastPwd = it },
                        // 引擎尚未就绪时禁用连接并给出原因
                        connectBlocked = if (starting) "正在初始化连接" else null,
                        connectionMode = connectionMode,
                        onConnectionMode = {
                            connectionMode = it; formError = null
                        },
                        canConnectServer = server.isNotBlank(),
                        formError = formError,
                        onConnect = { connect() },   // not ::connect: a remembered reference keeps a stale `starting`
                        onSettings = { showSettings = true },
                )
            }
        }
    }
}

/** 用系统应用打开给定 URI;没有可用应用时提示。 */
internal fun openUri(ctx: Context, uri: Uri?, mime: String?) {
    // A null URI shows a toast and stops there.
    if (uri == null) { Toast.makeText(ctx, "打不开这个文件", Toast.LENGTH_SHORT).show(); return }
    try {
        val i = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK lets a non-Activity context start the viewer. Any exception, such as no
            // matching app, becomes a toast.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(i)
    } catch (_: Exception) {
        Toast.makeText(ctx, "没有能打开这种文件的应用", Toast.LENGTH_SHORT).show()
    }
}

internal fun openFile(ctx: Context, path: String) {
    // Blank paths and missing files return silently.
    if (path.isBlank()) return
    val f = File(path)
    if (!f.exists()) return
    // The authority is the package name plus ".files" and must match a FileProvider that covers
    // this file.
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)
    // The resolver's type is tried first, then a guess from the extension.
    val mime = ctx.contentResolver.getType(uri) ?: guessMime(f.name)
    val open = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, mime)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    if (runCatching { ctx.startActivity(open) }.isFailure) {
        runCatching {
            ctx.startActivity(Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "*/*")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            })
        }
    }
}

/**
 * The extension is the text after the last dot, lowercased: "Report.PDF" gives "pdf", which maps
 * to application/pdf. A name without a dot gives "" and falls back to octet-stream.
 */
private fun guessMime(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
    "apk" -> "application/vnd.android.package-archive"
    "jpg", "jpeg" -> "image/jpeg"
    "png" -> "image/png"
    "gif" -> "image/gif"
    "webp" -> "image/webp"
    "pdf" -> "application/pdf"
    "zip" -> "application/zip"
    "txt", "log", "md" -> "text/plain"
    "mp4" -> "video/mp4"
    "mp3" -> "audio/mpeg"
    else -> "application/octet-stream"
}
