/*
 * Lists the store's open tabs, or shows a centred placeholder when there are none. Each row shows
 * a captured thumbnail, or a block coloured by the row's index if no thumbnail exists yet. It then
 * shows the title cut to one line, and a private marker for private tabs. Tapping a row makes that
 * tab store.activeTab, and the close button hands the tab to store.closeTab.
 */
package com.garsanix.dzbrowser.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garsanix.dzbrowser.MainActivity
import com.garsanix.dzbrowser.data.BrowserStore

/** Onglets ouverts : un appui affiche l'onglet, la croix le ferme. */
@Composable
fun TabsScreen(store: BrowserStore, activity: MainActivity) {
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Text(
            "Onglets", Modifier.padding(start = 20.dp, top = 12.dp, bottom = 4.dp),
            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium,
        )
        if (store.tabs.isEmpty()) {
            Text(
                "Aucun onglet ouvert", Modifier.fillMaxWidth().padding(40.dp),
                textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // return@Column leaves only this lambda, so the heading above stays drawn and no list
            // is built.
            return@Column
        }
        LazyColumn(contentPadding = PaddingValues(vertical = 8.dp)) {
            // Rows are keyed by tab.id, so the remaining rows keep their own state when a tab
            // closes. Keys must be unique: LazyColumn throws on a duplicate id. The placeholder
            // colour comes from the index, not the tab. For example, closing the first of three
            // tabs moves the former third tab from Brand.color(2) to Brand.color(1).
            itemsIndexed(store.tabs, key = { _, tab -> tab.id }) { index, tab ->
                ListItem(
                    colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background),
                    leadingContent = {
                        // Without a capture yet, a plain block in the tab's colour stands in.
                        val frame = Modifier.size(64.dp, 48.dp).clip(RoundedCornerShape(8.dp))
                        val thumb = tab.thumbnail
                        if (thumb != null) Image(thumb, null, frame, contentScale = ContentScale.Crop)
                        else Box(frame.background(Brand.color(index)))
                    },
                    headlineContent = { Text(tab.displayTitle, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    supportingContent = if (tab.isPrivate) { { Text("Privé") } } else null,
                    trailingContent = {
                        IconButton({ store.closeTab(tab) }) { Icon(Icons.Outlined.Close, "Fermer l'onglet") }
                    },
                    modifier = Modifier.clickable { store.activeTab = tab },
                )
            }
        }
    }
}
