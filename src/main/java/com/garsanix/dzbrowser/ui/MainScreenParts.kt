package com.garsanix.dzbrowser.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garsanix.dzbrowser.data.BrowserStore

/** Texte de la bulle d'information. */
@Composable
fun MainScreenNoticeContent(store: BrowserStore) {
    // Keeps the last text, so the bubble does not empty while it fades out after notice is cleared.
    var text by remember { mutableStateOf("") }
    store.notice?.let { text = it }
    Text(text, Modifier.padding(horizontal = 18.dp, vertical = 12.dp))
}

@Composable
fun SharedLinkDialogTitle() = Text("Lien partagé")

@Composable
fun SharedLinkDismissLabel() = Text("Fermer")
