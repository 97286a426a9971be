/*
 * Renders a library screen that shows either the store's bookmarks or its browsing history, chosen
 * by a two-button segmented switch. Both lists are filtered by one search query and mapped to a
 * shared LibItem row model, so a single LazyColumn, row composable and long-press dialog serve
 * both tabs. When the store's lockHistory flag is set, the history tab shows a lock panel until
 * Biometrics reports success. Tapping a row opens its URL in a normal tab, while a long press sets
 * ctxItem, which raises a dialog to open privately, copy or delete.
 */
package com.garsanix.dzbrowser.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garsanix.dzbrowser.Biometrics
import com.garsanix.dzbrowser.MainActivity
import com.garsanix.dzbrowser.data.BrowserStore
import java.text.SimpleDateFormat
import java.util.Locale

/** Library: favorites and history, one screen with a segmented switch. */
@Composable
fun LibraryScreen(store: BrowserStore, activity: MainActivity) {
    // Saved across recreation, unlike the unlock flag, so the screen reopens on the same tab and
    // its query survives too.
    var tab by rememberSaveable { mutableStateOf(0) }   // 0 favorites, 1 history
    var query by rememberSaveable { mutableStateOf("") }
    var unlocked by remember { mutableStateOf(false) }     // not saved, so the lock comes back after recreation
    var clearMenu by remember { mutableStateOf(false) }
    // Non-null means the long-press dialog at the bottom is shown for that row; setting it back to
    // null closes the dialog.
    var ctxItem by remember { mutableStateOf<LibItem?>(null) }
    // Remembered once, so the formatter is not rebuilt on every recomposition; the French locale
    // gives French month abbreviations in history subtitles.
    val dateFmt = remember { SimpleDateFormat("d MMM yyyy, HH:mm", Locale.FRANCE) }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                if (tab == 0) "Favoris" else "Historique",
                Modifier.weight(1f), fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium,
            )
            // The clear button appears only on a non-empty history tab that is either unlocked or
            // not locked, so locked history cannot be cleared without authenticating first.
            if (tab == 1 && store.history.isNotEmpty() && (!store.lockHistory || unlocked)) {
                Box {
                    IconButton(onClick = { clearMenu = true }) { Icon(Icons.Outlined.DeleteSweep, "Effacer") }
                    DropdownMenu(clearMenu, { clearMenu = false }) {
                        // Read while the menu content composes, so both cutoffs below are measured
                        // from that moment rather than from the click.
                        val now = System.currentTimeMillis()
                        // Passes a cutoff of now minus 3,600,000 ms, which is one hour.
                        DropdownMenuItem(
                            { Text("Dernière heure") },
                            { clearMenu = false; store.clearHistory(now - 3_600_000) })
                        // Passes a cutoff of now minus 86,400,000 ms, which is 24 hours.
                        DropdownMenuItem(
                            { Text("Dernières 24 h") },
                            { clearMenu = false; store.clearHistory(now - 86_400_000) })
                        // Called with no cutoff, for the whole history.
                        DropdownMenuItem(
                            { Text("Tout l'historique") },
                            { clearMenu = false; store.clearHistory() })
                    }
                }
            }
        }
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
            // itemShape(index, count) gives the left and right pieces of the two-button row their
            // rounded outer corners.
            SegmentedButton(tab == 0, { tab = 0 }, SegmentedButtonDefaults.itemShape(0, 2),
                icon = { Icon(Icons.Outlined.Star, null) }) { Text("Favoris") }
            SegmentedButton(tab == 1, { tab = 1 }, SegmentedButtonDefaults.itemShape(1, 2),
                icon = { Icon(Icons.Outlined.History, null) }) { Text("Historique") }
        }

        // This check repeats the lock condition from the header, so the clear button and the list
        // stay hidden together until unlocked becomes true.
        if (tab == 1 && store.lockHistory && !unlocked) {
            Column(
                Modifier.fillMaxSize().padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Icon(Icons.Outlined.Lock, null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.size(12.dp))
                Text("L'historique est protégé", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.size(16.dp))
                // The callback only ever sets unlocked to true; a failed or cancelled prompt
                // leaves the lock panel in place.
                Button({
                    Biometrics.authenticate(activity, "Afficher l'historique") { ok ->
                        if (ok) unlocked = true
                    }
                }) { Text("Déverrouiller") }
            }
            // Leaves only the Column, so the search field and list are skipped, but the dialog
            // composed after the Column still runs.
            return@Column
        }

        OutlinedTextField(
            query, { query = it },
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            placeholder = { Text("Rechercher") },
            leadingIcon = { Icon(Icons.Outlined.Search, null) },
            singleLine = true, shape = RoundedCornerShape(14.dp),
        )

        // Unified row model for both tabs.
        val rows: List<LibItem> = if (tab == 0) {
            // Matching ignores case and checks both title and URL; an empty query matches every
            // entry, because any string contains "".
            store.bookmarks.filter {
                it.title.contains(query, true) || it.url.contains(query, true)
            }.map { LibItem(it.title, it.url, it.host) { store.removeBookmark(it) } }
        } else {
            store.history.filter {
                it.title.contains(query, true) || it.url.contains(query, true)
            }.map {
                // The subtitle joins the host and the visit time in the "d MMM yyyy, HH:mm"
                // pattern; the raw date is also passed so it can go into the list key.
                LibItem(it.title, it.url, it.host + " · " + dateFmt.format(it.date), it.date) {
                    store.removeHistory(it)
                }
            }
        }

        // The query is checked first, so a search with no match shows "Aucun résultat" on either
        // tab, even when the underlying list is empty.
        if (rows.isEmpty()) {
            Text(
                when {
                    query.isNotEmpty() -> "Aucun résultat"
                    tab == 0 -> "Aucun favori.\nAjoutez-en depuis le menu ⋮ d'une page."
                    else -> "L'historique est vide."
                },
                Modifier.fillMaxWidth().padding(40.dp), textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            // The rows are rebuilt from the store on each recomposition, so a delete shows up here
            // once the store's lists change.
            LazyColumn(contentPadding = PaddingValues(vertical = 8.dp)) {
                // The visit time in milliseconds is part of the key, so history entries for the same
                // URL get distinct keys even when their subtitles, to the minute, are the same.
                items(rows, key = { it.url + it.subtitle + it.date }) { item ->
                    LibraryRow(item, store, activity) { ctxItem = it }
                }
            }
        }
    }

    // Long-press menu: open / private / copy / delete.
    ctxItem?.let { item ->
        AlertDialog(
            onDismissRequest = { ctxItem = null },
            confirmButton = { TextButton({ ctxItem = null }) { Text("Fermer") } },
            title = { Text(item.title, maxLines = 2, overflow = TextOverflow.Ellipsis) },
            text = {
                Column {
                    // Each action clears ctxItem before doing its work, so the dialog is already
                    // dismissed when the tab opens or the entry is removed.
                    DialogAction(Icons.Outlined.OpenInNew, "Ouvrir dans un nouvel onglet") {
                        ctxItem = null; store.openTab(activity, item.url, false)
                    }
                    DialogAction(Icons.Outlined.VisibilityOff, "Ouvrir en navigation privée") {
                        ctxItem = null; store.openTab(activity, item.url, true)
                    }
                    // The notice is shown after copyText returns, as feedback that the link was
                    // copied.
                    DialogAction(Icons.Outlined.ContentCopy, "Copier le lien") {
                        ctxItem = null; copyText(activity, item.url)
                        store.showNotice("Lien copié")
                    }
                    // Runs the delete callback built with the row, so the entry is removed from
                    // bookmarks or from history depending on which tab produced it.
                    DialogAction(Icons.Outlined.Delete, "Supprimer") {
                        ctxItem = null; item.onDelete()
                    }
                }
            },
        )
    }
}

/**
 * Draws one library entry; its headline falls back to the URL when the title is blank. A tap opens
 * the URL in a normal, non-private tab, and a long press passes the item up to the screen, which
 * shows the action dialog.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LibraryRow(
    item: LibItem,
    store: BrowserStore,
    activity: MainActivity,
    onLongPress: (LibItem) -> Unit,
) {
    ListItem(
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background),
        headlineContent = { Text(item.title.ifBlank { item.url }, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = { Text(item.subtitle, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        modifier = Modifier.combinedClickable(
            onClick = { store.openTab(activity, item.url, false) },
            onLongClick = { onLongPress(item) },
        ),
    )
}
