package com.garsanix.dzbrowser.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garsanix.dzbrowser.Biometrics
import com.garsanix.dzbrowser.MainActivity
import com.garsanix.dzbrowser.data.BrowserStore

/** Écran de verrouillage, opaque, au-dessus de tout. */
@Composable
fun LockScreen(store: BrowserStore, activity: MainActivity) {
    // Back must not reach the hidden layers below; it sends the app to the background instead.
    BackHandler { activity.moveTaskToBack(true) }
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
            // Swallows taps so that nothing under the lock can be reached.
            .clickable(remember { MutableInteractionSource() }, null) {}
            .systemBarsPadding().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(Icons.Outlined.Lock, null, Modifier.size(64.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.size(12.dp))
        Text("DzBrowser est verrouillé", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.size(16.dp))
        Button({
            // Only success unlocks; a cancelled prompt leaves the lock in place.
            Biometrics.authenticate(activity, "Déverrouiller DzBrowser") { ok -> if (ok) store.isLocked = false }
        }) { Text("Déverrouiller") }
    }
}
