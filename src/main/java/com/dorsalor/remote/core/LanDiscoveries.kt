/*
 * Tracks LAN devices announced recently, keyed by id, each kept until now + 8_000 on the caller's
 * clock after its latest announcement. observe adds or refreshes an entry. current prunes expired
 * entries before listing. nextExpiry tells the caller when the next entry will lapse.
 */
package com.dorsalor.remote.core

class LanDiscoveries {
    private data class Seen(val device: Event.LanDevice, val expiresAt: Long)

    /**
     * Re-putting an existing id keeps its original position, so current lists devices in the order
     * they were first seen.
     */
    private val entries = linkedMapOf<String, Seen>()

    fun observe(device: Event.LanDevice, now: Long) {
        // The latest announcement owns the listen address; a different peer that had the same
        // address must not linger as an unconnectable duplicate.
        entries.values.removeAll { entry -> entry.device.id != device.id && entry.device.addr == device.addr }
        entries[device.id] = Seen(device, now + 8_000)
    }

    fun current(now: Long): List<Event.LanDevice> {
        // A device observed at 1000 expires at 9000, so it is already gone when now is 9000.
        entries.values.removeAll { it.expiresAt <= now }
        return entries.values.map { it.device }
    }

    /**
     * This is null when nothing is tracked.
     */
    fun nextExpiry(): Long? = entries.values.minOfOrNull { it.expiresAt }

    fun clear() = entries.clear()
}
