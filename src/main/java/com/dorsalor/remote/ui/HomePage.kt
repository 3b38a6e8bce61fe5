/*
 * Lists the home screen's pages, each pairing a label with a Material icon, in the enum's
 * declaration order.
 */
package com.dorsalor.remote.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Link
import androidx.compose.ui.graphics.vector.ImageVector

enum class HomePage(val label: String, val icon: ImageVector) {
    Connect("", Icons.Default.Link),
    Devices("", Icons.Default.Devices),
    Account("", Icons.Default.AccountCircle),
}
