/*
 * Defines a closed set of immutable event records for connection status, session lifecycle, stream
 * statistics, clipboard, permissions, file transfers, rejected incoming requests and LAN
 * discovery. Because Event is sealed, a `when` over it can cover every case without an else
 * branch.
 */
package com.dorsalor.remote.core

sealed class Event {
    data class Online(val server: String) : Event()
    data class Offline(val reason: String, val retry: Int) : Event()

    data class Connecting(val stage: String) : Event()
    data class Ready(val rtt: Int, val observed: String) : Event()
    data class Connected(val peer: String, val path: String, val w: Int, val h: Int) : Event()
    /**
     * Unlike w and h, fps, kbps and rtt are nullable, so a Stats event may omit any of them.
     */
    data class Stats(val fps: Float?, val kbps: Int?, val rtt: Int?, val w: Int, val h: Int) : Event()
    data class Clipboard(val text: String) : Event()
    data class Permissions(val grants: Map<String, Boolean>) : Event()
    data class Ended(val reason: String) : Event()
    data class Failed(val reason: String) : Event()
    data class Toast(val message: String, val isError: Boolean) : Event()

    // 文件传输事件（开始/进度/完成/失败）
    data class FileBegin(val id: Long, val name: String, val total: Long, val dir: String) : Event()
    data class FileProgress(val id: Long, val name: String, val done: Long, val total: Long, val dir: String) : Event()
    data class FileDone(val id: Long, val name: String, val total: Long, val dir: String, val path: String) : Event()
    /**
     * Unlike the other file events, FileFailed carries only the id and a reason, with no name,
     * total or dir.
     */
    data class FileFailed(val id: Long, val reason: String) : Event()

    // 入站拒绝通知
    data class IncomingRejected(val from: String) : Event()

    // 局域网发现：某设备被发现/更新
    data class LanDevice(val id: String, val name: String, val platform: String, val addr: String) : Event()
}
