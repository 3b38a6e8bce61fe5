/*
 * Holds an id, a name, a progress value and a direction string.
 */
package com.dorsalor.remote.ui

internal data class Tx(val id: Long, val name: String, val progress: Float, val dir: String)
