/*
 * Holds Compose-observable progress for one connection attempt and fills it from the engine's
 * event stream. connect seeds the stage list and starts the engine, and each Connecting event
 * appends its stage unless it repeats the last one. Failed records its reason only while stages
 * are shown, and Connected and Ended reset everything. leave either dismisses a shown failure or
 * asks the engine to disconnect once.
 */
package com.dorsalor.remote.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dorsalor.remote.core.Engine
import com.dorsalor.remote.core.Event
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object ConnectionProgressState {
    var stages by mutableStateOf<List<String>>(emptyList())
        private set
    var failure by mutableStateOf<String?>(null)
        private set
    var cancelling by mutableStateOf(false)
        private set
    var path by mutableStateOf("")
        private set

    private val engine = Engine.instance

    init {
        CoroutineScope(Dispatchers.Main.immediate).launch {
            // Collection starts on the object's first access and runs on the main dispatcher, so
            // every state write happens there.
            engine.events.collect { event ->
                when (event) {
                    is Event.Connecting -> if (event.stage != stages.lastOrNull()) stages = stages + event.stage
                    is Event.Failed -> {
                        // A failure that arrives with no stages shown is not surfaced, but
                        // cancelling is reset either way.
                        if (stages.isNotEmpty()) failure = event.reason
                        cancelling = false
                    }
                    is Event.Connected -> { clear(); path = event.path }
                    is Event.Ended -> clear()
                    else -> {}
                }
            }
        }
    }

    fun connect(peer: String, password: String) {
        // One in-flight attempt and one failed attempt are presented at a time.
        if (stages.isNotEmpty() && failure == null) return
        failure = null
        stages = listOf("正在连接设备")
        engine.connect(peer, password)
    }

    fun leave() {
        if (failure != null) clear() else if (!cancelling) { cancelling = true; engine.disconnect() }
    }

    internal fun clear() { stages = emptyList(); failure = null; cancelling = false; path = "" }
}
