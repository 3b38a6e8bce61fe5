/*
 * The launcher activity: shows DorsalorApp and hands it the invitation link (a dorsalor://profile/...
 * URI) that opened the activity, from its first intent or a later one, until the app consumes it.
 */
package com.dorsalor.remote

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import com.dorsalor.remote.ui.DorsalorApp

class MainActivity : FragmentActivity() {
    private var invitation by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created activity keeps the invitation as it stood, not the link its intent still carries.
        invitation = if (savedInstanceState == null) intent?.dataString else savedInstanceState.getString(INVITATION)
        setContent { DorsalorApp(invitation) { invitation = null } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.dataString?.let { invitation = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(INVITATION, invitation)
    }

    private companion object { const val INVITATION = "invitation" }
}
