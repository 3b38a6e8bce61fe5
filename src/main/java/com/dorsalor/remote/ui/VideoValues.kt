/*
 * Converts between kbps and decimal Mbps text, and checks typed video values. For example, 2500
 * becomes "2.5", and "2.5" parses to 2500.
 */
package com.dorsalor.remote.ui

import java.math.BigDecimal

fun mbps(kbps: Int): String = BigDecimal.valueOf(kbps.toLong(), 3).stripTrailingZeros().toPlainString()

fun parseVideoValue(input: String, rate: Boolean) = when (rate) {
    false -> input.toIntOrNull()?.takeIf { it in 640..7680 }
    else -> input.takeIf(decimalMbps::matches)?.toBigDecimal()?.movePointRight(3)?.toInt()?.takeIf { it in 500..100_000 }
}

private val decimalMbps = Regex("[0-9]{1,3}([.][0-9]{1,3})?")
