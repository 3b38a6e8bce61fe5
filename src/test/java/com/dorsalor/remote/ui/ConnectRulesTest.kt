/*
 * Checks the connect form's validation as plain functions: LAN address syntax, node endpoints with
 * default ports, and the error text for each input case.
 */
package com.dorsalor.remote.ui

import com.dorsalor.remote.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the connect form rests on: isLanAddress, serverEndpoint and connectionFormError. */
class ConnectRulesTest {
    @Test
    fun lanAddressAcceptsIpv4Ipv6AndHostNames() {
        // Accepted: IPv4, bracketed IPv6 with a numeric zone, host names including a trailing dot,
        // and ports 1 to 65535.
        listOf("192.168.1.20:21118", "[::1]:21118", "pc-1.lan:21118", "[fe80::1%2]:1", "host.:65535")
            .forEach { assertTrue(it, isLanAddress(it)) }
        // Refused: octets over 255, ports 0 and 65536, blank or portless input, a leading hyphen,
        // three-part numbers, a non-numeric zone and underscores.
        listOf("999.1.1.1:1", "pc:0", "", " ", "pc", "pc:65536", "-pc:1", "1.2.3:4", "[::1%x]:1", "a_b:1")
            .forEach { assertFalse(it, isLanAddress(it)) }
    }

    @Test
    fun serverEndpointAddsTheDefaultPort() {
        val official = Prefs.OFFICIAL_SERVER.substringBefore(':')
        // The official host gets 29964 and other hosts get 21116. A bare IPv6 address is
        // bracketed, and surrounding spaces are trimmed.
        assertEquals("$official:29964", serverEndpoint(official))
        assertEquals("node.example.org:21116", serverEndpoint(" node.example.org "))
        assertEquals("node.example.org:443", serverEndpoint("node.example.org:443"))
        assertEquals("[::1]:21116", serverEndpoint("::1"))
        // Null for empty input, port 0 or an empty port, a path, user info, an all-digit host and
        // spaces.
        listOf("", "node.example.org:0", "node.example.org:", "a/b", "user@host", "12345", "a b")
            .forEach { assertNull(it, serverEndpoint(it)) }
        // With requirePort, a host without a port gives null instead of a default.
        assertNull(serverEndpoint("node.example.org", requirePort = true))
    }

    @Test
    fun deviceIdNeedsNineDigits() {
        listOf("12345", "1234567890", "12345678a").forEach {
            // The third argument says whether a node is configured. The ID must be exactly nine
            // digits.
            assertEquals("请输入对方的 9 位设备 ID。", connectionFormError(ConnectionMethod.DeviceId, it, true))
        }
    }

    @Test
    fun deviceIdNeedsANode() {
        assertEquals(
            "通过设备 ID 连接需要配置节点。也可以使用局域网地址直接连接。",
            connectionFormError(ConnectionMethod.DeviceId, "123456789", false),
        )
    }

    @Test
    fun lanAddressMustNotBeBlank() {
        assertEquals("请输入对方的局域网地址和端口。", connectionFormError(ConnectionMethod.LanAddress, " ", true))
    }

    @Test
    fun lanAddressMustBeHostAndPort() {
        assertEquals("局域网地址格式不正确，请输入 主机:端口。", connectionFormError(ConnectionMethod.LanAddress, "pc:0", true))
    }

    @Test
    fun validTargetsPass() {
        // Spaces around the ID are trimmed, and a LAN address needs no node.
        assertNull(connectionFormError(ConnectionMethod.DeviceId, " 123456789 ", true))
        assertNull(connectionFormError(ConnectionMethod.LanAddress, "192.168.1.20:21118", false))
    }
}
