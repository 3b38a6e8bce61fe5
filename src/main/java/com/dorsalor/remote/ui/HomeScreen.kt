package com.dorsalor.remote.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dorsalor.remote.NodePlan
import com.dorsalor.remote.core.Event

@Composable
internal fun HomeScreen(
    page: HomePage,
    onPage: (HomePage) -> Unit,
    directory: AccountDirectory,
    myId: String,
    online: Boolean,
    lanDevices: List<Event.LanDevice>,
    lanNodeAddress: String,
    nodeState: NodePlan,
    peer: String,
    onPeer: (String) -> Unit,
    pwd: String,
    onPwd: (String) -> Unit,
    connectBlocked: String?,
    connectionMode: ConnectionMethod,
    onConnectionMode: (ConnectionMethod) -> Unit,
    canConnectServer: Boolean,
    formError: String?,
    onConnect: () -> Boolean,
    onSettings: () -> Unit,
) {
    Text(myId)
}
