/*
 * Renders a one-row banner for a tab: a download icon, a bold title with a smaller hint under it,
 * and a close button at the end. Clearing the tab's detectedVideo through that button is the only
 * state the banner changes.
 */
package com.garsanix.dzbrowser.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garsanix.dzbrowser.browser.BrowserTab

@Composable
fun DetectedVideoBanner(tab: BrowserTab) {
    Row(
        modifier = Modifier.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A null content description leaves the icon unannounced by accessibility services.
        Icon(Icons.Outlined.Download, null)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all width left after the icon, spacer and button, which
        // pushes the close button to the row's end.
        Column(Modifier.weight(1f)) {
            Text("Vidéo détectée", fontWeight = FontWeight.Bold)
            Text("Appuyez pour télécharger", style = MaterialTheme.typography.bodySmall)
        }
        IconButton(onClick = { tab.detectedVideo = null }) { Icon(Icons.Default.Close, null) }
    }
}
