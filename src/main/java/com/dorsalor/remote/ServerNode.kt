/*
 * Holds a server address together with whether it is selected.
 */
package com.dorsalor.remote

data class ServerNode(val address: String, val selected: Boolean)
