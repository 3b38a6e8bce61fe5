/*
 * Shows the progress screen while a remote session to a peer is being set up: the peer label, a
 * heading, the list of stages reached so far, an optional failure reason and the leave and retry
 * buttons. The caller owns all state and recomposes this view as stages are added or a failure
 * arrives. A non-null failure changes the heading, stops the spinner on the current stage, adds
 * the reason text and shows the retry button.
 */
package com.dorsalor.remote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/**
 * The stages arrive in order, and the last entry is the current one. A null failure means the
 * connection is still in progress, while a blank string means it failed with no reason given. The
 * direct flag only controls whether the extra address hint can appear.
 */
@Composable
fun ConnectionProgress(
    peer: String,
    stages: List<String>,
    failure: String?,
    cancelling: Boolean,
    direct: Boolean,
    onLeave: () -> Unit,
    onRetry: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // 详情超出可用高度时自动滚到底部，使当前阶段或失败原因始终可见。
    val scroll = rememberScrollState()
    // Keyed on maxValue, so the effect restarts each time the content grows taller, for example
    // when a stage is appended. When everything fits, maxValue is 0 and the scroll does nothing.
    LaunchedEffect(scroll.maxValue) { scroll.scrollTo(scroll.maxValue) }
    Box(
        modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth().padding(vertical = 12.dp),
        ) {
            Text(peer, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.labelLarge)
            Text(
                text = if (failure == null) "建立远程会话" else "连接失败",
                style = MaterialTheme.typography.headlineMedium,
            )
            Spacer(Modifier.height(16.dp))
            // 阶段直接位于提示下方，过程条目多时在剩余空间内滚动，而不是把关键失败说明推到屏幕外。
            Surface(
                modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
                shape = MaterialTheme.shapes.large,
            ) {
                Column(
                    modifier = Modifier.verticalScroll(scroll).padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // A stage is active only when it is last and no failure is set. With three
                    // stages and no failure, index 2 shows the spinner and indexes 0 and 1 show
                    // dots; after a failure, all three show dots.
                    stages.forEachIndexed { index, stage ->
                        val active = index == stages.lastIndex && failure == null
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The fixed 18dp slot keeps the stage text aligned whether it holds
                            // the 16dp spinner or the 6dp dot.
                            Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) {
                                if (active) {
                                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                                } else {
                                    Box(Modifier.size(6.dp).background(colors.outline, CircleShape))
                                }
                            }
                            // Only the active stage is a polite live region, so screen readers
                            // announce each new current stage without repeating the finished ones.
                            Text(
                                stage,
                                color = if (active) colors.primary else colors.onSurfaceVariant,
                                modifier = if (active) Modifier.semantics { liveRegion = LiveRegionMode.Polite } else Modifier,
                            )
                        }
                    }
                    failure?.let {
                        // An empty or blank failure is replaced with a generic "no reason
                        // received" message, so a failure never shows an empty line.
                        val reason = it.ifBlank { "连接未建立，客户端未收到具体原因。" }
                        Text(
                            reason,
                            color = colors.error,
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        )
                        // The hint needs direct mode, and the failure must either start with the
                        // LAN direct-connection prefix or equal the timeout text exactly. Any
                        // other failure gets no hint.
                        if (direct && (it.startsWith("局域网直连失败") || it == "连接超时")) {
                            Text("请核对地址和端口，确认电脑端正在运行、两台设备可以互通，并使用电脑上当前显示的临时密码。")
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), Arrangement.End, Alignment.Top) {
                TextButton(onClick = onLeave, enabled = !cancelling) {
                    // The failure label takes priority over the cancelling label. The button is
                    // still disabled while cancelling, even after a failure arrives.
                    Text(if (failure != null) "返回修改" else if (cancelling) "正在取消…" else "取消连接")
                }
                // 失败后给用户留在原位的重试入口。
                if (failure != null) Button(onClick = onRetry) { Text("重试") }
            }
        }
    }
}
