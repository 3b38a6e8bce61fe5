/*
 * Bridges a native remote-session engine to Android code as one shared instance. start() records a
 * desired Registration on the caller's thread and posts reconfigure to the worker thread, which
 * stops any old registration, starts native and begins a self-reposting 16 ms poll loop. Each
 * polled JSON batch is parsed and posted to the main thread, where generation, registration and
 * attempt checks drop stale events before apply() updates the state flows and re-emits each event.
 * connect() and disconnect() number their attempts so that only the newest connect reaches native
 * and only its session events are applied.
 */
package com.dorsalor.remote.core

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.AtomicFile
import java.io.FileNotFoundException
import java.io.IOException
import java.security.SecureRandom
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Kotlin facade over the native engine: registration and event polling run on the
 * [worker] thread, and the resulting state is exposed as flows updated on [main].
 */
class Engine private constructor() {
    companion object {
        /**
         * Built on first access; Kotlin's default lazy is synchronized, so every caller gets the
         * same instance.
         */
        val instance: Engine by lazy { Engine() }
    }

    /** Codec preference handed to native on every start(). */
    var codecPreference: Int = 0

    /**
     * Native handle; 0 means not created yet.
     */
    private var h = 0L
    @Synchronized
    fun handle(): Long {
        // Creates the native instance on first use from any thread; @Synchronized keeps main and
        // worker from each creating one.
        if (h == 0L) h = NativeBridge.nativeCreate()
        return h
    }

    // ---- Flows: updated on [main]. ----
    private val _events = MutableSharedFlow<Event>(
        replay = 0, extraBufferCapacity = 128, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * No replay and 128 extra slots; a lagging collector loses the oldest events, so tryEmit in
     * apply() never has to suspend.
     */
    val events: SharedFlow<Event> = _events

    private val _online = MutableStateFlow(false)
    val online = _online.asStateFlow()
    private val _onlineServer = MutableStateFlow("")
    val onlineServer = _onlineServer.asStateFlow()
    private val _inSession = MutableStateFlow(false)
    val inSession = _inSession.asStateFlow()
    private val _peer = MutableStateFlow("")
    val peer = _peer.asStateFlow()

    /** The parameters of one start() call. */
    internal data class Registration(
        val server: String,
        val id: String,
        val name: String,
        val filesDir: String,
        val noBackupDir: String,
        val lockedSignal: String,
        val forcedRelay: String,
        val automatic: Boolean
    )

    private val _lanDevices = MutableStateFlow<List<Event.LanDevice>>(emptyList())
    val lanDevices = _lanDevices.asStateFlow()
    private val lanDiscoveries = LanDiscoveries()
    private val expireLanDevices = Runnable { refreshLanDevices() }
    /**
     * Publishes the live devices and keeps at most one pending expiry callback, removed before
     * rescheduling. For example, now=1000 and nextExpiry=4000 re-runs this after 3000 ms; with no
     * expiry nothing is scheduled.
     */
    internal fun refreshLanDevices() {
        val now = SystemClock.elapsedRealtime()
        _lanDevices.value = lanDiscoveries.current(now)
        main.removeCallbacks(expireLanDevices)
        lanDiscoveries.nextExpiry()?.let { expiry ->
            main.postDelayed(expireLanDevices, expiry - now)
        }
    }

    private val _permissions = MutableStateFlow<Map<String, Boolean>?>(null)
    val permissions = _permissions.asStateFlow()
    private val _stats = MutableStateFlow<Event.Stats?>(null)
    val stats = _stats.asStateFlow()
    private val _sessionId = MutableStateFlow(0L)
    val sessionId = _sessionId.asStateFlow()

    // ---- The engine loop ------------------------------------------------------
    internal val main = Handler(Looper.getMainLooper())
    /**
     * The thread is started before its looper is read; native start, stop, connect and polling all
     * run here one at a time.
     */
    internal val worker = Handler(HandlerThread("qz-engine").apply { start() }.looper)

    /** Bumped on every stopRegistration(); poll batches from an older generation are dropped. */
    @Volatile
    private var generation = 0L

    /** The registration desired at runtime; reconfigure compares it with the applied one. */
    @Volatile
    internal var desired: Registration? = null
    /**
     * Registration actually applied to native; touched only on worker, so unlike desired it isn't
     * volatile.
     */
    internal var registration: Registration? = null

    private val _startedServer = MutableStateFlow<String?>(null)
    val startedServer = _startedServer.asStateFlow()
    private val reconfigure = Runnable {
        // Reads desired once; a later start() change is picked up by the reconfigure that start()
        // posts again.
        val r = desired ?: return@Runnable
        // Data-class equality: identical parameters skip the restart entirely.
        if (registration != r) {
            // stopRegistration() bumps generation, invalidating in-flight poll batches
            // for the old registration before the next native start begins.
            if (registration != null) stopRegistration()
            NativeBridge.nativeSetRoutePolicy(
                handle(), r.lockedSignal, r.forcedRelay, r.automatic
            )
            // The seed is zeroed in finally, so it is cleared even if nativeStart throws.
            val signingSeed = deviceSigningSeed(r.noBackupDir)
            try {
                NativeBridge.nativeStart(handle(), r.server, r.id, r.name, r.filesDir, signingSeed)
            } finally {
                signingSeed.fill(0)
            }
            registration = r
            // First poll runs synchronously; it then keeps re-posting itself.
            poll.run()
        }
        // Posted even when nothing restarted, so a startedServer cleared by start() is republished
        // for the same registration.
        main.post {
            // Publish the StateFlow only after the native start; a target changed in
            // the meantime supersedes this publication.
            if (desired == r) _startedServer.value = r.server
        }
    }

    /** Requests a registration; it is applied asynchronously on [worker]. */
    fun start(
        server: String,
        id: String,
        name: String,
        filesDir: String,
        noBackupDir: String,
        lockedSignal: String = "",
        forcedRelay: String = "",
        automatic: Boolean = true
    ) {
        // Codec preference is pushed on the calling thread on every call, even when the request
        // below turns out unchanged.
        NativeBridge.nativeSetCodecPref(handle(), codecPreference)
        val r = Registration(
            server,
            id,
            name,
            filesDir,
            noBackupDir,
            lockedSignal,
            forcedRelay,
            automatic
        )
        // An identical request leaves the LAN list and startedServer untouched.
        if (desired == r) return
        desired = r
        // LAN results belong to the previous request, so they are cleared before the worker
        // applies the new one.
        lanDiscoveries.clear()
        refreshLanDevices()
        _startedServer.value = null
        // Remove-then-post collapses rapid start() calls into one pending reconfigure.
        worker.removeCallbacks(reconfigure)
        worker.post(reconfigure)
    }

    // 32 random seed bytes kept in the no-backup device-signing-key file; an empty
    // array when the file is malformed or can't be read or written.
    private fun deviceSigningSeed(dirPath: String): ByteArray {
        // AtomicFile commits a write only on finishWrite, so readers see either the whole old file
        // or the whole new one.
        val f = AtomicFile(java.io.File(dirPath, "device-signing-key"))
        return try {
            try {
                val existing = f.readFully()
                // Any size other than 32 yields an empty seed and leaves the file as it is.
                if (existing.size == 32) existing
                else ByteArray(0) // unexpected size → empty seed
            } catch (e: FileNotFoundException) {
                // Only a missing file produces a new key; a failed write is discarded with
                // failWrite and rethrown into the outer catch.
                val fresh = ByteArray(32).also { SecureRandom().nextBytes(it) }
                val out = f.startWrite()
                try {
                    out.write(fresh)
                    f.finishWrite(out)
                    fresh
                } catch (e: IOException) {
                    f.failWrite(out)
                    throw e
                }
            }
        } catch (e: IOException) {
            ByteArray(0) // unreadable or unwritable → empty seed
        }
    }

    private val poll: Runnable = object : Runnable {
        override fun run() {
            // Snapshots taken on worker at poll time and compared on main when the batch is
            // delivered.
            val gen = generation
            val generationRegistration = registration
            val attempt = workerAttempt
            // A failing native poll must never crash the engine thread.
            val json = try {
                NativeBridge.nativePoll(handle())
            } catch (t: Throwable) {
                null
            }
            // A thrown or empty poll skips parsing, but the loop still re-posts below.
            if (!json.isNullOrEmpty()) {
                val events = Json.parseEvents(json)
                if (events.isNotEmpty()) {
                    main.post {
                        // Drop batches from a stopped or replaced registration.
                        if (gen != generation || generationRegistration != desired) return@post
                        events.forEach { e ->
                            val isRegistrationOrDiscovery = e is Event.Online ||
                                    e is Event.Offline ||
                                    e is Event.Ready ||
                                    e is Event.LanDevice ||
                                    e is Event.IncomingRejected
                            // Session events only count for the latest requested attempt.
                            if (isRegistrationOrDiscovery || attempt == requestedAttempt) {
                                apply(e)
                            }
                        }
                    }
                }
            }
            // Re-posts itself every 16 ms until stopRegistration removes it.
            worker.postDelayed(this, 16L)
        }
    }

    /** Stops the applied registration and resets its state. */
    private fun stopRegistration() {
        // Bumped before removal so batches already queued on main are rejected as well; volatile
        // because main reads it.
        generation++
        worker.removeCallbacks(poll)
        NativeBridge.nativeStop(handle())
        // Peer and sessionId are not reset here; only apply() changes them.
        registration = null
        _permissions.value = null
        _stats.value = null
        _online.value = false
        _inSession.value = false
    }

    // ---- Session commands ----
    /** Peer of the latest connect(); kept across disconnect(). */
    var connectionTarget: String = ""
        /**
         * Written only by connect().
         */
        private set

    /**
     * Attempt number of the last connect or disconnect actually run on worker; read by poll on the
     * same thread.
     */
    private var workerAttempt = 0L
    @Volatile
    private var requestedAttempt = 0L
    fun connect(peerId: String, pwd: String) {
        // Only the latest requested attempt reaches native; a newer connect or
        // disconnect supersedes this one before it runs.
        connectionTarget = peerId
        // Numbered on the caller's thread before posting, so a later call can supersede this one
        // while it waits in the queue.
        val attempt = ++requestedAttempt
        worker.post {
            // A newer connect or disconnect since posting makes this one a no-op.
            if (attempt != requestedAttempt) return@post
            workerAttempt = attempt
            NativeBridge.nativeConnect(handle(), peerId, pwd)
        }
    }

    fun disconnect() {
        val attempt = ++requestedAttempt
        // Always runs, and marks its attempt as the worker's current one.
        worker.post {
            // Unlike connect, never skipped, so a disconnect always reaches native.
            workerAttempt = attempt
            NativeBridge.nativeDisconnect(handle())
        }
    }

    // Thin wrappers over the native commands.
    fun control(what: Int) = NativeBridge.nativeControl(handle(), what)
    fun videoPref(quality: Int, fps: Int) = NativeBridge.nativeVideoPref(handle(), quality, fps)
    fun videoMode(mode: Int) = NativeBridge.nativeVideoMode(handle(), mode)
    fun videoCustom(edge: Int, kbps: Int, fps: Int) =
        NativeBridge.nativeVideoCustom(handle(), edge, kbps, fps)

    fun key(code: Int, down: Boolean) = NativeBridge.nativeKey(handle(), code, down)
    fun setCodecPref(pref: Int) = NativeBridge.nativeSetCodecPref(handle(), pref)
    fun text(t: String) = NativeBridge.nativeText(handle(), t)

    fun clipboard(t: String) = NativeBridge.nativeClipboard(handle(), t)
    fun setDownloadDir(dir: String) = NativeBridge.nativeSetDownloadDir(handle(), dir)
    fun sendFile(path: String): Long = NativeBridge.nativeSendFile(handle(), path)
    fun secondary(x: Int, y: Int, w: Int, h: Int) =
        NativeBridge.nativeSecondary(handle(), x, y, w, h)

    /** Takes the next frame from the native frame queue. */
    fun takeFrame(): ByteArray? = NativeBridge.nativeTakeFrame(handle())

    // ---- Event pump ----------------------------------------------------------
    /** Applies one event to the flows on [main], then re-emits it on [events]. */
    private fun apply(e: Event) {
        when (e) {
            is Event.Online -> {
                _onlineServer.value = e.server
                _online.value = true
            }

            is Event.Offline -> _online.value = false
            is Event.Connected -> {
                // A new sessionId gives collectors a fresh scope per connection.
                _sessionId.value++ // Fresh session scope.
                _permissions.value = null
                _stats.value = null // No stale stats from an earlier session.
                _inSession.value = true
                _peer.value = e.peer
            }

            is Event.Ended, is Event.Failed -> {
                _peer.value = ""
                _permissions.value = null
                _stats.value = null
                _inSession.value = false
            }

            is Event.Permissions -> {
                // Permissions and stats arriving outside a session are ignored.
                if (_inSession.value) _permissions.value = e.grants
            }

            is Event.Stats -> {
                if (_inSession.value) _stats.value = e
            }

            is Event.LanDevice -> {
                // The observation time drives the expiry that refreshLanDevices schedules.
                lanDiscoveries.observe(e, SystemClock.elapsedRealtime())
                refreshLanDevices()
            }

            else -> {}
        }
        // Every event is re-emitted, including ignored ones, after the flows are updated so
        // collectors see consistent state.
        _events.tryEmit(e)
    }
}
