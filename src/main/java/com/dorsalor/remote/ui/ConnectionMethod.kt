/*
 * Labels how a target is reached: LanAddress when isLanAddress accepts the target, otherwise
 * DeviceId.
 */
package com.dorsalor.remote.ui

internal enum class ConnectionMethod(val label: String) {
    DeviceId("设备 ID"),
    LanAddress("局域网地址");

    companion object {
        fun forTarget(target: String): ConnectionMethod =
            if (isLanAddress(target)) LanAddress else DeviceId
    }
}
