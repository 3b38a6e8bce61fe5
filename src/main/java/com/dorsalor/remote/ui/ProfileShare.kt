/*
 * Turns a node plan's exported JSON profile into an invitation link, a QR code and a saved file,
 * and shows the buttons for all three. ProfileShare calls exportProfile once per plan and derives
 * the link from that JSON. The link then goes either to the share chooser or to invitationQr. The
 * export button stores the JSON in pendingExport before it opens the document picker, and the
 * picker's callback writes that JSON out on the IO dispatcher. Failures from sharing, writing or
 * building the QR code all land in one message state, shown in the error colour.
 */
package com.dorsalor.remote.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.dorsalor.remote.NodePlan
import java.util.Base64
import kotlin.text.Charsets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The JSON is encoded as UTF-8 and then as Base64url without padding, so everything after the
 * prefix is letters, digits, '-' or '_'. For example, 3 payload bytes become 4 characters and 4
 * bytes become 6.
 */
fun invitationLink(json: String): String =
    "dorsalor://profile/v1/" + Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray(Charsets.UTF_8))

/**
 * The size check runs before encoding, so an oversized link fails with a readable message rather
 * than a library exception.
 */
fun invitationQr(link: String): BitMatrix {
    val bytes = link.toByteArray(Charsets.UTF_8)
    // 2331 bytes is the largest byte-mode payload a QR code holds at error correction level M
    require(bytes.size <= 2331) { "配置超过二维码容量，请分享邀请链接或导出文件" }
    return QRCodeWriter().encode(
        link,
        BarcodeFormat.QR_CODE,
        768,
        768,
        mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 4),
    )
}

@Composable
fun ProfileShare(plan: NodePlan) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // runCatching keeps an export exception from breaking composition, and keying on plan means
    // the export runs again only when a different plan arrives.
    val profile = remember(plan) { runCatching { plan.exportProfile() } }
    val json = profile.getOrNull()
    if (json == null) {
        Text(
            profile.exceptionOrNull()?.message ?: "配置无法导出",
            color = MaterialTheme.colorScheme.error,
        )
        return
    }
    val link = remember(json) { invitationLink(json) }
    // Keyed on plan, so an old error disappears when another plan is shown; unlike qrVisible, it
    // is not saved across activity recreation.
    var message by remember(plan) { mutableStateOf("") }
    var qrVisible by rememberSaveable(link) { mutableStateOf(false) }
    // Saveable because the picker result can arrive after the activity is recreated.
    var pendingExport by rememberSaveable { mutableStateOf("") }
    val export = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { selected ->
        val payload = pendingExport
        // Cleared before the write starts, so a later picker result cannot write the same payload
        // again.
        pendingExport = ""
        // A null target means the picker was cancelled, and an empty payload means no export was
        // pending; in both cases nothing is written.
        if (selected != null && payload.isNotEmpty()) scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // Mode "wt" truncates an existing document, so a shorter profile leaves no
                    // tail of older content.
                    val stream = context.contentResolver.openOutputStream(selected, "wt")
                        ?: throw IllegalArgumentException("无法写入配置文件")
                    stream.bufferedWriter(Charsets.UTF_8).use { it.write(payload) }
                }
            }.onFailure { failure -> message = failure.message ?: "导出失败" }
        }
    }

    Text("分享当前配置", style = MaterialTheme.typography.titleSmall)
    TextButton(
        onClick = {
            val shareIntent =
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
            runCatching { context.startActivity(Intent.createChooser(shareIntent, "分享邀请链接")) }
                .onFailure { failure -> message = failure.message ?: "无法分享" }
        },
        content = { Text("分享链接") },
    )
    TextButton(
        onClick = {
            pendingExport = json
            export.launch("dorsalor-profile.json")
        },
        content = { Text("导出文件") },
    )
    // The link is pure ASCII, so its length equals the UTF-8 byte count that invitationQr checks,
    // and the button only appears when that check can pass.
    if (link.length <= 2331) {
        TextButton(onClick = { qrVisible = true }, content = { Text("显示二维码") })
    } else {
        Text("配置超过二维码容量，可分享链接或文件。")
    }
    if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
    if (qrVisible) {
        var image by remember(link) { mutableStateOf<Bitmap?>(null) }
        // The bitmap is built off the main thread; until it is ready, the dialog shows a spinner.
        LaunchedEffect(link) {
            runCatching {
                withContext(Dispatchers.Default) {
                    val matrix = invitationQr(link)
                    // Pixels are laid out row by row: with width 768, index 770 gives x 2 and y 1.
                    val pixels = IntArray(matrix.width * matrix.height) { index ->
                        val x = index % matrix.width
                        val y = index / matrix.width
                        if (matrix.get(x, y)) Color.BLACK else Color.WHITE
                    }
                    Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
                }
            }.onSuccess { image = it }
                .onFailure { failure ->
                    // Closing the dialog or a new link cancels the effect; that is no failure.
                    if (failure is CancellationException) throw failure
                    message = failure.message ?: "无法生成二维码"
                    // On failure the dialog closes and the reason is shown in the shared message.
                    qrVisible = false
                }
        }
        AlertDialog(
            onDismissRequest = { qrVisible = false },
            confirmButton = { TextButton({ qrVisible = false }, content = { Text("关闭") }) },
            title = { Text(plan.name) },
            text = {
                image?.let {
                    Image(
                        it.asImageBitmap(),
                        "节点配置二维码",
                        Modifier.fillMaxWidth().aspectRatio(1f),
                    )
                } ?: CircularProgressIndicator()
            },
        )
    }
}
