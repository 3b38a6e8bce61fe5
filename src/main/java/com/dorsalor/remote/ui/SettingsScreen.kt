package com.dorsalor.remote.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dorsalor.remote.NodePlan
import com.dorsalor.remote.Prefs

@Composable
internal fun SettingsScreen(
    directory: AccountDirectory,
    prefs: Prefs,
    nodeState: NodePlan,
    onlineServer: String,
    onBack: () -> Unit,
    onApplyNodeState: (NodePlan) -> Unit,
    pendingInvite: String?,
    onInviteConsumed: () -> Unit,
) {
    Text(onlineServer)
}
