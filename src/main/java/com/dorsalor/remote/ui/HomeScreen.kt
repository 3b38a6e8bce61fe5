/*
 * The home screen: a navigation bar over HomePage's three pages. Connect shows this device's ID and
 * online state, the connection method, the target and password fields and the node plan; Devices
 * lists the LAN devices the engine found and the account devices, each of which fills the connect
 * form and returns to Connect; Account holds the account panel. All state belongs to the caller.
 */
package com.dorsalor.remote.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dorsalor.remote.NodePlan
import com.dorsalor.remote.core.Event

/**
 * connectBlocked, when not null, disables connecting and is shown as the reason. onConnect returns
 * false when it refused to start (form error or engine still starting).
 */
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
    // The outer column gives the page area weight(1f) and leaves the navigation bar its own height
    // at the bottom, so the bar stays in place however long a page grows.
    Column(Modifier.fillMaxSize()) {
        // weight(1f) is applied before verticalScroll, so the scroll area is bounded by the height
        // left over above the navigation bar.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Only the chosen page is composed. Leaving a page drops what it remembers, so
            // ConnectCard's focus requesters are built again when Connect returns.
            when (page) {
                HomePage.Connect -> {
                    // The ID and the online flag come straight from the caller. The flag only
                    // picks the word and its colour: primary when online, onSurfaceVariant when
                    // offline.
                    DeviceCard("本机") {
                        Text(myId, style = MaterialTheme.typography.headlineSmall)
                        Text(if (online) "在线" else "离线", color = if (online) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // The form's values go in by position in ConnectCard's parameter order.
                    // peer/onPeer and pwd/onPwd have the same types, so a swapped pair would still
                    // compile.
                    ConnectCard(
                        peer, onPeer, pwd, onPwd, connectBlocked, connectionMode, onConnectionMode,
                        canConnectServer, formError, onConnect,
                    )
                    // The card's title is the plan's name. Each node shows its address, with a
                    // suffix when node.selected is true.
                    DeviceCard(nodeState.name) {
                        // An empty plan shows a hint, but the settings button below is still
                        // drawn, so a node can be added from here.
                        if (nodeState.nodes.isEmpty()) Text("尚未配置节点。")
                        nodeState.nodes.forEach { node ->
                            Text(node.address + if (node.selected) " · 已选用" else "", style = MaterialTheme.typography.bodySmall)
                        }
                        TextButton(onClick = onSettings) { Text("设置") }
                    }
                }
                // The Devices page has two lists: LAN devices from the engine events passed in,
                // and account devices from the directory.
                HomePage.Devices -> {
                    DeviceCard("局域网设备") {
                        // The node address line appears only when lanNodeAddress has non-blank
                        // text.
                        if (lanNodeAddress.isNotBlank()) Text("本机所在节点：$lanNodeAddress", style = MaterialTheme.typography.bodySmall)
                        // With no devices only the placeholder appears, because the forEach below
                        // then draws nothing.
                        if (lanDevices.isEmpty()) Text("暂未发现局域网设备。")
                        lanDevices.forEach { device ->
                            HorizontalDivider()
                            // A blank name falls back to the device ID. For example, name "" and
                            // id "123456789" shows "123456789".
                            Text(device.name.ifBlank { device.id })
                            // Blank parts are dropped before joining. Platform "Windows" with a
                            // blank address shows just "Windows", with no dangling " · ".
                            Text(listOf(device.platform, device.addr).filter { it.isNotBlank() }.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                            // The method is switched to LanAddress first, so the target field gets
                            // the address label and keyboard. Then the address is filled in and
                            // the page returns to Connect.
                            TextButton(onClick = {
                                onConnectionMode(ConnectionMethod.LanAddress); onPeer(device.addr); onPage(HomePage.Connect)
                            }) { Text("填入此地址") }
                        }
                    }
                    // fill does the same three steps as the LAN button, but with DeviceId and the
                    // given ID. openAccount only switches to the Account page.
                    AccountDevices(directory, openAccount = { onPage(HomePage.Account) }, fill = {
                        onConnectionMode(ConnectionMethod.DeviceId); onPeer(it); onPage(HomePage.Connect)
                    })
                }
                // The Account page is only the account panel over the same directory.
                HomePage.Account -> AccountPanel(directory)
            }
        }
        // The tabs follow HomePage.entries in declaration order, so a new enum entry adds a tab in
        // that position.
        NavigationBar {
            // The enum name is the icon's content description. A blank label passes null, which
            // gives an icon-only item.
            HomePage.entries.forEach { item ->
                NavigationBarItem(
                    selected = item == page,
                    onClick = { onPage(item) },
                    icon = { Icon(item.icon, contentDescription = item.name) },
                    label = if (item.label.isBlank()) null else { { Text(item.label) } },
                )
            }
        }
    }
}

/** The connect form: method chips, target and password (Next, then Done connects), errors and the button. */
@Composable
private fun ConnectCard(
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
) {
    // There is one FocusRequester for each ConnectFocus entry. Because associateWith covers every
    // entry, getValue never misses a key.
    val focus = remember { ConnectFocus.entries.associateWith { FocusRequester() } }
    // The focus manager is captured here because connect() runs inside callbacks, where it cannot
    // be read.
    val focusManager = LocalFocusManager.current
    // A refused connect puts the cursor back on the target, which every form error is about.
    fun connect() { if (onConnect()) focusManager.clearFocus() else focus.getValue(ConnectFocus.Target).requestFocus() }
    // byId sets the target field's label, placeholder and keyboard, and decides whether the
    // no-node hint shows. Any method other than DeviceId counts as an address.
    val byId = connectionMode == ConnectionMethod.DeviceId
    DeviceCard("连接远程设备") {
        // One chip is shown per ConnectionMethod entry. A chip only looks selected once the caller
        // passes the new connectionMode back in.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ConnectionMethod.entries.forEach {
                FilterChip(selected = it == connectionMode, onClick = { onConnectionMode(it) }, label = { Text(it.label) })
            }
        }
        // The target field shows an error whenever formError is set, whichever field the error
        // concerns. Next moves the cursor to the password field.
        OutlinedTextField(
            value = peer,
            onValueChange = onPeer,
            modifier = Modifier.fillMaxWidth().focusRequester(focus.getValue(ConnectFocus.Target)),
            label = { Text(if (byId) "对方设备 ID" else "对方地址（主机:端口）") },
            placeholder = { Text(if (byId) "9 位数字" else "192.168.1.20:21118") },
            singleLine = true,
            isError = formError != null,
            keyboardOptions = KeyboardOptions(keyboardType = if (byId) KeyboardType.Number else KeyboardType.Uri, imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { focus.getValue(ConnectFocus.Password).requestFocus() }),
        )
        // The password is masked. Done calls the same connect() as the button, which clears focus
        // on success and puts the cursor back on the target on refusal.
        OutlinedTextField(
            value = pwd,
            onValueChange = onPwd,
            modifier = Modifier.fillMaxWidth().focusRequester(focus.getValue(ConnectFocus.Password)),
            label = { Text("密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { connect() }),
        )
        // The form error appears under the fields in the error colour.
        formError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // This hint only informs: it appears in DeviceId mode when the caller reports no usable
        // server. Only connectBlocked disables the button.
        if (byId && !canConnectServer) {
            Text("未选用节点：通过设备 ID 连接需要节点，可在设置中添加，或改用局域网地址。", style = MaterialTheme.typography.bodySmall)
        }
        // The caller's reason for blocking is shown just above the button it disables.
        connectBlocked?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // The button is enabled exactly when connectBlocked is null.
        Button(onClick = { connect() }, enabled = connectBlocked == null, modifier = Modifier.fillMaxWidth()) { Text("连接") }
    }
}
