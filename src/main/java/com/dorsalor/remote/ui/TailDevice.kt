/*
 * Holds a device's name, its address list and its OS string.
 */
package com.dorsalor.remote.ui

data class TailDevice(val name: String, val addresses: List<String>, val os: String)
