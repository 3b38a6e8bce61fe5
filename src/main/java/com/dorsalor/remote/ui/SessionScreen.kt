package com.dorsalor.remote.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dorsalor.remote.NodePlan

@Composable
internal fun SessionScreen(
    snack: SnackbarHostState,
    target: String,
    handshakePath: String,
    path: String,
    nodeState: NodePlan,
    onDisconnect: () -> Unit,
    secondaryOn: Boolean,
    onSetSecondary: (RemoteView?) -> Unit,
) {
    Text(target)
}
