/*
 * Holds one directory device's id, name, platform, online flag and last-seen value.
 */
package com.dorsalor.remote.ui

data class DirectoryDevice(
    val id: String,
    val name: String,
    val platform: String,
    val online: Boolean,
    val lastSeen: Long,
)
