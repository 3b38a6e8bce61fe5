/*
 * The settings screen: a back bar, an opened invitation waiting for confirmation, the connection
 * method sections in Prefs.methodOrder order and the account card. A tap on a section's header
 * folds or expands it (Prefs.expandedMethods); a vertical drag on a header moves the section
 * through OrderDrag and stores the new order. The Dorsalor section edits a draft of the node plan
 * that only onApplyNodeState makes real (App then restarts the engine); the other sections keep a
 * Tailnet node for App's resume handler, open the web providers, add a RustDesk server as a node
 * or show the Moonlight settings.
 */
package com.dorsalor.remote.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.dorsalor.remote.NodePlan
import com.dorsalor.remote.Prefs
import com.dorsalor.remote.ProviderActivity
import com.dorsalor.remote.ServerNode
import com.dorsalor.remote.WebProvider

/**
 * Every ID that prefs.methodOrder can hold needs a key here, because the section title is looked
 * up with getValue, which throws for a missing key. The web titles come from WebProvider, so they
 * match what ProviderActivity shows.
 */
private val methodTitles = mapOf(
    "dorsalor" to "Dorsalor 节点", "tailscale" to "Tailscale", "osmium" to WebProvider.OSMIUM.title,
    "crossdesk" to WebProvider.CROSSDESK.title, "rustdesk" to "RustDesk", "moonlight" to "Moonlight",
)

/**
 * The screen keeps only the section order, the fold state and the drag locally. Node and
 * invitation changes go out through onApplyNodeState and onInviteConsumed.
 */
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
    // The context is needed to start ProviderActivity from the web provider sections.
    val ctx = LocalContext.current
    // order and expanded are read from Prefs once, because remember has no key. Each change below
    // writes both the local value and Prefs.
    var order by remember { mutableStateOf(prefs.methodOrder) }
    var expanded by remember { mutableStateOf(prefs.expandedMethods) }
    // One OrderDrag serves every section. drag.row(id) gives each section its placement while a
    // drag is running.
    val drag = remember { OrderDrag() }
    Column(Modifier.fillMaxSize()) {
        // The back bar is outside the scrolling column, so it stays visible while the sections
        // scroll.
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("返回") }
            Text("设置", style = MaterialTheme.typography.titleLarge)
        }
        // The sections and the account card scroll together, 12dp apart.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A pending invitation is shown above every method section.
            InvitationImport(pendingInvite, onApplyNodeState, onInviteConsumed)
            // key(id) ties each section's composition to its ID, so after a reorder the remembered
            // state moves with the section instead of staying at its old position.
            order.forEach { id ->
                key(id) {
                    // The drag reads order when it starts and ends, so it always sees the current
                    // list; a drag past the touch slop cancels the header's click.
                    val header = Modifier
                        .pointerInput(id) {
                            // onDragStart hands OrderDrag the dragged ID and the current order.
                            // Each move consumes the change and passes dy on. Cancelling calls
                            // finish but ignores its result.
                            detectVerticalDragGestures(
                                onDragStart = { drag.start(id, order) },
                                onDragEnd = {
                                    val from = order.indexOf(id)
                                    val to = drag.finish()
                                    if (to >= 0 && to != from) {
                                        // removeAt runs first, as the argument, then add inserts
                                        // at to. For example, [a,b,c,d] with from 0 and to 2
                                        // becomes [b,c,d] and then [b,c,a,d].
                                        order = order.toMutableList().apply { add(to, removeAt(from)) }
                                        // The order is stored only when it actually changed. A
                                        // negative or unchanged index stores nothing.
                                        prefs.methodOrder = order
                                    }
                                },
                                onDragCancel = { drag.finish() },
                            ) { change, dy -> change.consume(); drag.move(dy) }
                        }
                        .clickable {
                            // Each tap flips the ID's membership in the set, and the new set is
                            // stored right away.
                            expanded = if (id in expanded) expanded - id else expanded + id
                            prefs.expandedMethods = expanded
                        }
                    // drag.row(id) goes on the whole card, and header goes on the title row only.
                    // This way, touches in a section's content neither fold it nor drag it.
                    MethodSection(methodTitles.getValue(id), id in expanded, drag.row(id), header) {
                        // An ID with no branch here still gets its header, but its body is left
                        // empty.
                        when (id) {
                            "dorsalor" -> NodePlanEditor(prefs, nodeState, onlineServer, onApplyNodeState)
                            "tailscale" -> TailscaleNode(prefs)
                            "osmium", "crossdesk" -> {
                                // The osmium and crossdesk sections share this body and differ
                                // only in the chosen provider.
                                val provider = if (id == "osmium") WebProvider.OSMIUM else WebProvider.CROSSDESK
                                Text("在网页中选择 ${provider.title} 节点并连接。", style = MaterialTheme.typography.bodySmall)
                                // The button opens ProviderActivity for the provider chosen just
                                // above.
                                Button(onClick = { ProviderActivity.open(ctx, provider) }) { Text("打开 ${provider.title}") }
                            }
                            "rustdesk" -> RustDeskServer(nodeState, onApplyNodeState)
                            "moonlight" -> MoonlightSettings(hosts = nodeState.sunshineHosts, policy = nodeState.mode)
                        }
                    }
                }
            }
            // The account card sits after all method sections and is not part of the reorderable
            // list.
            AccountPanel(directory)
        }
    }
}

/** A card like DeviceCard whose header row (title and fold hint) carries [header]'s gestures. */
@Composable
private fun MethodSection(
    title: String,
    open: Boolean,
    modifier: Modifier,
    header: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first, so the drag placement from OrderDrag applies to the whole
    // card.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The header gestures sit on this row alone, so the title and the fold hint are the
            // drag and tap target.
            Row(header.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                Text(if (open) "收起" else "展开", color = MaterialTheme.colorScheme.primary)
            }
            // Folding removes the content from composition. Whatever it remembered, such as
            // NodePlanEditor's draft or typed entries, starts over when the section opens again.
            if (open) content()
        }
    }
}

/**
 * A link that NodePlan.imported reads is shown until confirmed or dismissed; one it can't read is
 * consumed at once and its reason stays on screen.
 */
@Composable
private fun InvitationImport(link: String?, onApply: (NodePlan) -> Unit, onConsumed: () -> Unit) {
    // failure is saveable because it must outlive the link. After a failed parse the link is
    // consumed, but the reason should still show.
    var failure by rememberSaveable { mutableStateOf("") }
    // The link is parsed once per value. A null link gives a null invite, and a parse exception
    // becomes a failed Result instead of being thrown.
    val invite = remember(link) { link?.let { runCatching { NodePlan.imported(it) } } }
    // Each new result replaces failure: it is cleared to "" when the parse succeeds and set to the
    // message when it fails. A failed link is consumed at once.
    LaunchedEffect(invite) {
        // A null link leaves failure untouched. That is why a reason stays visible after the
        // failing link has been consumed and reset to null.
        if (invite == null) return@LaunchedEffect
        failure = invite.exceptionOrNull()?.let { "邀请链接无法导入，不是有效的节点配置：${it.message}" }.orEmpty()
        if (invite.isFailure) onConsumed()
    }
    // Only a successful parse draws the card, listing the plan's name and its node addresses.
    invite?.getOrNull()?.let { plan ->
        DeviceCard("导入邀请") {
            Text(plan.name, style = MaterialTheme.typography.titleSmall)
            plan.nodes.forEach { Text(it.address) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The plan is handed over before the link is consumed, so the card disappears only
                // after the apply.
                Button(onClick = { onApply(plan); onConsumed() }) { Text("应用邀请配置") }
                // Ignoring consumes the link without applying anything.
                TextButton(onClick = onConsumed) { Text("忽略") }
            }
        }
    }
    // The failure text is shown below, even when no invitation card is present.
    if (failure.isNotEmpty()) Text(failure, color = MaterialTheme.colorScheme.error)
}

/**
 * Edits a draft of the plan, reset whenever the applied plan changes. Addresses typed into the one
 * field become nodes or relays through serverEndpoint, or Sunshine hosts as typed.
 */
@Composable
private fun NodePlanEditor(prefs: Prefs, nodeState: NodePlan, onlineServer: String, onApply: (NodePlan) -> Unit) {
    // The draft is keyed on nodeState. When a new plan is applied from anywhere, unapplied edits
    // are dropped and the draft restarts from it.
    var plan by remember(nodeState) { mutableStateOf(nodeState) }
    // The address entry is saveable, so text being typed survives re-creation. The error is not
    // saved.
    var entry by rememberSaveable { mutableStateOf("") }
    // The error message is shared by all three add buttons, and typing in the address field clears
    // it.
    var error by remember { mutableStateOf("") }
    // Saved plans with the current plan's name are hidden. The list is rebuilt only when nodeState
    // changes.
    val saved = remember(nodeState) { prefs.savedPlans.filter { it.name != nodeState.name } }
    // A successful add replaces the draft, clears the error and empties the entry for the next
    // address.
    fun update(next: NodePlan) { plan = next; error = ""; entry = "" }
    // The entry goes through serverEndpoint. When that returns null, the error is set and the
    // entry is kept so it can be corrected.
    fun endpoint(add: (String) -> NodePlan) {
        val address = serverEndpoint(entry)
        if (address == null) error = "地址无效，请输入 主机:端口。" else update(add(address))
    }
    // onlineServer is empty until a node is connected, and then this line shows which one.
    Text(if (onlineServer.isNotEmpty()) "在线节点：$onlineServer" else "尚未连接到节点", style = MaterialTheme.typography.bodySmall)
    // Renaming changes only the draft name, which is kept until the plan is applied.
    OutlinedTextField(
        value = plan.name,
        onValueChange = { plan = plan.copy(name = it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("配置名称") },
        singleLine = true,
    )
    Text("信号节点", style = MaterialTheme.typography.titleSmall)
    if (plan.nodes.isEmpty()) Text("还没有节点。")
    // Toggling matches nodes by address, so only the node with this address gets the new selected
    // flag.
    plan.nodes.forEach { node ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(
                Modifier.weight(1f).toggleable(node.selected) { on ->
                    plan = plan.copy(nodes = plan.nodes.map { if (it.address == node.address) it.copy(selected = on) else it })
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onCheckedChange is null, so the checkbox only displays the flag and the row's
                // toggleable handles the tap.
                Checkbox(checked = node.selected, onCheckedChange = null)
                Text(node.address)
            }
            // Removing a node also clears lockedSignal if it pointed to that address. takeIf gives
            // null there and orEmpty turns it into "". For example, lock "a:1" with node "a:1"
            // removed becomes "".
            TextButton(onClick = {
                plan = plan.copy(nodes = plan.nodes - node, lockedSignal = plan.lockedSignal.takeIf { it != node.address }.orEmpty())
            }) { Text("移除") }
        }
    }
    plan.relays.forEach { relay ->
        Removable("中继 $relay") {
            // Removing a relay likewise clears forcedRelay when it named that relay.
            plan = plan.copy(relays = plan.relays - relay, forcedRelay = plan.forcedRelay.takeIf { it != relay }.orEmpty())
        }
    }
    // Sunshine hosts are removed without touching the routing choices.
    plan.sunshineHosts.forEach { host -> Removable("Sunshine 主机 $host") { plan = plan.copy(sunshineHosts = plan.sunshineHosts - host) } }
    // This one field feeds all three add buttons, and any edit clears the previous error.
    OutlinedTextField(
        value = entry,
        onValueChange = { entry = it; error = "" },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("地址（主机:端口）") },
        singleLine = true,
        isError = error.isNotEmpty(),
    )
    Row {
        // distinctBy keeps the first node with a given address. Re-adding an existing address
        // keeps that node's current selected flag, even if it is false.
        TextButton(onClick = { endpoint { a -> plan.copy(nodes = (plan.nodes + ServerNode(a, true)).distinctBy { it.address }) } }) { Text("添加节点") }
        // A relay that is already listed is not added twice.
        TextButton(onClick = { endpoint { a -> plan.copy(relays = (plan.relays + a).distinct()) } }) { Text("添加中继") }
        // A Sunshine host is only trimmed, not passed through serverEndpoint, so any non-blank
        // text is accepted.
        TextButton(onClick = {
            val host = entry.trim()
            if (host.isEmpty()) error = "请输入 Sunshine 主机地址。" else update(plan.copy(sunshineHosts = (plan.sunshineHosts + host).distinct()))
        }) { Text("添加 Sunshine 主机") }
    }
    if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
    // The parallel and sequential choices both write plan.parallel, so exactly one of them is
    // always selected.
    Text("多个节点时", style = MaterialTheme.typography.titleSmall)
    Choice("并行（自动）", plan.parallel) { plan = plan.copy(parallel = true) }
    Choice("按顺序", !plan.parallel) { plan = plan.copy(parallel = false) }
    Text("路由", style = MaterialTheme.typography.titleSmall)
    // "No lock" is selected when both routes are empty. Each lock choice clears the other field,
    // so through these choices at most one of lockedSignal and forcedRelay is set.
    Choice("不锁定", plan.lockedSignal.isEmpty() && plan.forcedRelay.isEmpty()) {
        plan = plan.copy(lockedSignal = "", forcedRelay = "")
    }
    plan.nodes.forEach { node ->
        Choice("锁定信号节点 ${node.address}", plan.lockedSignal == node.address) {
            plan = plan.copy(lockedSignal = node.address, forcedRelay = "")
        }
    }
    plan.relays.forEach { relay ->
        Choice("强制中继 $relay", plan.forcedRelay == relay) { plan = plan.copy(lockedSignal = "", forcedRelay = relay) }
    }
    // Until this button is pressed, every edit above exists only in the draft.
    Button(onClick = { onApply(plan) }, modifier = Modifier.fillMaxWidth()) { Text("应用并重启引擎") }
    // The saved-plans block appears only when some other saved plan exists.
    if (saved.isNotEmpty()) {
        HorizontalDivider()
        Text("已保存的配置", style = MaterialTheme.typography.titleSmall)
        saved.forEach { other ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A saved plan is summarised by its selected entries joined with ", ", with a
                // placeholder when it has none.
                Text(other.selected.joinToString().ifEmpty { "无选中节点" }, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                // Switching to a saved plan applies it directly, bypassing and discarding the
                // draft.
                TextButton(onClick = { onApply(other) }) { Text("改用 ${other.name}") }
            }
        }
    }
    HorizontalDivider()
    // Sharing uses the applied nodeState, not the draft, so unapplied edits are never shared.
    ProfileShare(nodeState)
}

@Composable
private fun Removable(text: String, onRemove: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f))
        TextButton(onClick = onRemove) { Text("移除") }
    }
}

/**
 * This Choice draws one radio row per call, unlike SessionScreen's chip row of the same name. Each
 * file's copy is private.
 */
@Composable
private fun Choice(text: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected, onClick = onClick, role = Role.RadioButton),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The RadioButton's onClick is null so the selectable row handles the tap, once, with the
        // radio button role.
        RadioButton(selected = selected, onClick = null)
        Text(text)
    }
}

/** Keeps a checked Tailnet address for App's resume handler, then opens the Tailscale app. */
@Composable
private fun TailscaleNode(prefs: Prefs) {
    val ctx = LocalContext.current
    // The address is saveable, so it survives re-creation while the user leaves to change
    // networks.
    var address by rememberSaveable { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    Text("填写对方的 Tailnet 地址，在 Tailscale 中连上网络后回到本应用，地址会作为节点加入并选中。", style = MaterialTheme.typography.bodySmall)
    OutlinedTextField(
        value = address,
        onValueChange = { address = it; message = "" },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Tailnet 地址（主机:端口）") },
        singleLine = true,
    )
    // The address is stored trimmed before the launch is tried, so it is kept even when Tailscale
    // cannot be opened.
    Button(onClick = {
        message = if (!isLanAddress(address)) "Tailnet 地址格式不正确，请输入 主机:端口。" else {
            prefs.pendingTailnet = address.trim()
            // getLaunchIntentForPackage returns null when no launchable activity exists. The
            // message then says the address was kept. After a successful launch the message is
            // cleared.
            val launch = ctx.packageManager.getLaunchIntentForPackage("com.tailscale.ipn")
            if (launch == null) "未安装 Tailscale 应用。地址已保留，回到本应用时加入节点。"
            else { ctx.startActivity(launch); "" }
        }
    }) { Text("加入节点并打开 Tailscale") }
    if (message.isNotEmpty()) Text(message)
}

/** A RustDesk server (default port 21116) joins the applied plan as a selected node. */
@Composable
private fun RustDeskServer(nodeState: NodePlan, onApply: (NodePlan) -> Unit) {
    // The entry is saveable. The result message is not saved and is cleared on any edit.
    var entry by rememberSaveable { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    OutlinedTextField(
        value = entry,
        onValueChange = { entry = it; message = "" },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("RustDesk 服务器（主机[:端口]，默认端口 21116）") },
        singleLine = true,
    )
    Button(onClick = {
        val address = serverEndpoint(entry)
        message = if (address == null) "服务器地址无效，请输入 主机:端口。" else {
            // This applies at once, with no draft. Any node with the same address is removed
            // first, so the server ends up last and selected. For example, [x, r unselected]
            // becomes [x, r selected].
            onApply(nodeState.copy(nodes = nodeState.nodes.filter { it.address != address } + ServerNode(address, true)))
            // The entry is cleared only after a successful apply. An invalid address stays in the
            // field for correction.
            entry = ""
            "已加入节点 $address"
        }
    }) { Text("作为节点加入") }
    // The message reports either the invalid address or the address that was added.
    if (message.isNotEmpty()) Text(message)
}
