package com.dorsalor.remote

internal data class ServerNode(val address: String, val selected: Boolean)
