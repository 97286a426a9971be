/*
 * Lists the files from Downloads.list and lets the user open, rename, share, delete or copy them.
 * Every change goes through act, which runs the action in the composition's coroutine scope and
 * then reads the list again, so the screen never patches its list by hand. A broadcast receiver
 * for finished DownloadManager downloads triggers the same reread. The selection lives in two
 * MutableState objects handed to helpers that reset them. A long press enters selection mode, the
 * top bar swaps to bulk actions, and the rename and delete-all dialogs are drawn after the
 * Surface.
 */
package com.garsanix.dzbrowser.ui

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.DriveFileMove
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.garsanix.dzbrowser.MainActivity
import com.garsanix.dzbrowser.browser.DownloadedFile
import com.garsanix.dzbrowser.browser.Downloads
import com.garsanix.dzbrowser.data.BrowserStore
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

/** The files saved in the app's download folder, with their actions and a multi-selection. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DownloadsScreen(store: BrowserStore, activity: MainActivity, onClose: () -> Unit) {
    // The scope is tied to this composition, so work started by act is cancelled when the screen
    // leaves.
    val scope = rememberCoroutineScope()
    // The list is empty until the first read finishes, so the empty-state text can show briefly on
    // entry.
    var files by remember { mutableStateOf<List<DownloadedFile>>(emptyList()) }
    // These are kept as MutableState objects, not delegated, so they can be handed to endSelection
    // and copySelectedFiles, which change them.
    val selecting = remember { mutableStateOf(false) }
    val selection = remember { mutableStateOf<Set<Uri>>(emptySet()) }
    // Holds the Uri of the row whose menu is open, or null. Each row compares against it, so at
    // most one menu is open at a time.
    var menuFor by remember { mutableStateOf<Uri?>(null) }
    // A non-null value shows the rename dialog for that file.
    var renaming by remember { mutableStateOf<DownloadedFile?>(null) }
    var confirmAll by remember { mutableStateOf(false) }
    // Remembered so the formatter is built once; the French locale gives French month
    // abbreviations.
    val dateFmt = remember { SimpleDateFormat("d MMM yyyy, HH:mm", Locale.FRANCE) }

    // Runs an action, then reads the list again.
    fun act(action: suspend () -> Unit) = scope.launch { action(); files = Downloads.list(activity) }
    // Recomputed on each composition from the current list, so a selected Uri whose file is gone
    // is left out of share, delete and copy.
    val selectedFiles = files.filter { it.uri in selection.value }

    // This is the first read, when the screen enters composition; later reads come from act.
    LaunchedEffect(Unit) { files = Downloads.list(activity) }
    // Le gestionnaire système signale chaque téléchargement terminé.
    DisposableEffect(activity) {
        // An empty act simply rereads the list when a download finishes.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { act {} }
        }
        // The receiver is exported because the completion broadcast is sent by the system download
        // service, not by this app.
        ContextCompat.registerReceiver(
            activity, receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED
        )
        // The effect's result runs when the screen leaves or the activity changes, which is where
        // the receiver has to be released.
        ReceiverDisposer(activity, receiver)
    }
    // tree is null when the picker is cancelled, and then nothing is copied. The copy runs inside
    // act, so the list is reread afterwards.
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        if (tree != null) act { copySelectedFiles(activity, tree, selectedFiles, store, selecting, selection) }
    }

    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // In selection mode, the title row swaps to a cancel button, the count and the
                // bulk actions.
                if (selecting.value) {
                    IconButton({ endSelection(selecting, selection) }) { Icon(Icons.Default.Close, "Annuler la sélection") }
                    Text("${selection.value.size} sélectionné(s)", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    IconButton({ Downloads.share(activity, selectedFiles) }) { Icon(Icons.Outlined.Share, "Partager") }
                    // Deletes the selected files and ends selection; act then rereads the list.
                    IconButton({ act { Downloads.delete(activity, selectedFiles); endSelection(selecting, selection) } }) {
                        Icon(Icons.Outlined.Delete, "Supprimer")
                    }
                    // Passing null gives the folder picker no starting location.
                    IconButton({ folderPicker.launch(null) }) { Icon(Icons.Outlined.DriveFileMove, "Copier vers un dossier") }
                } else {
                    IconButton(onClose) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Fermer") }
                    Text("Téléchargements", Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                    // Delete-all is offered only when there is something to delete.
                    if (files.isNotEmpty()) {
                        IconButton({ confirmAll = true }) { Icon(Icons.Outlined.DeleteSweep, "Tout supprimer") }
                    }
                }
            }

            if (files.isEmpty()) {
                Text(
                    "Aucun téléchargement",
                    Modifier.fillMaxWidth().padding(40.dp), textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Returning from the Column here means neither the summary nor the list is drawn
                // when there are no files.
                return@Column
            }
            // Shows the file count and the sum of all sizes, formatted in short units.
            Text(
                "${files.size} fichier(s) · ${Formatter.formatShortFileSize(activity, files.sumOf { it.size })}",
                Modifier.padding(horizontal = 20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            LazyColumn(contentPadding = PaddingValues(vertical = 8.dp)) {
                // Rows are keyed by the Uri text, so each row keeps its state with its file across
                // rereads.
                items(files, key = { it.uri.toString() }) { f ->
                    val selected = f.uri in selection.value
                    ListItem(
                        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surface),
                        headlineContent = { Text(f.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        supportingContent = { Text(Formatter.formatShortFileSize(activity, f.size) + " · " + dateFmt.format(f.date)) },
                        leadingContent = if (selecting.value) ({ Checkbox(selected, null) }) else null,
                        trailingContent = if (selecting.value) null else ({
                            Box {
                                IconButton({ menuFor = f.uri }) { Icon(Icons.Default.MoreVert, "Options") }
                                // The menu is expanded only for the row whose Uri matches menuFor.
                                DropdownMenu(menuFor == f.uri, { menuFor = null }) {
                                    // Each menu item clears menuFor before acting, which closes
                                    // the menu.
                                    DropdownMenuItem({ Text("Renommer") }, { menuFor = null; renaming = f },
                                        leadingIcon = { Icon(Icons.Outlined.Edit, null) })
                                    DropdownMenuItem({ Text("Partager") }, { menuFor = null; Downloads.share(activity, listOf(f)) },
                                        leadingIcon = { Icon(Icons.Outlined.Share, null) })
                                    // A single-file delete also goes through act, so the row
                                    // disappears after the reread.
                                    DropdownMenuItem({ Text("Supprimer") }, { menuFor = null; act { Downloads.delete(activity, listOf(f)) } },
                                        leadingIcon = { Icon(Icons.Outlined.Delete, null) })
                                }
                            }
                        }),
                        modifier = Modifier.combinedClickable(
                            onClick = {
                                if (!selecting.value) Downloads.open(activity, f)
                                else {
                                    // Toggles this file: with {a, b} selected, tapping b leaves
                                    // {a}, and tapping a next empties the set.
                                    selection.value = if (selected) selection.value - f.uri else selection.value + f.uri
                                    // Deselecting the last file leaves selection mode.
                                    if (selection.value.isEmpty()) selecting.value = false
                                }
                            },
                            onLongClick = { selecting.value = true; selection.value += f.uri },
                        ),
                    )
                }
            }
        }
    }

    // name is remembered per file, so opening the dialog for another file starts from that file's
    // name.
    renaming?.let { f ->
        var name by remember(f) { mutableStateOf(f.name) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text("Renommer") },
            text = { OutlinedTextField(name, { name = it }, singleLine = true, label = { Text("Nouveau nom") }) },
            confirmButton = {
                TextButton({
                    // The dialog closes before the rename runs. A false result from
                    // Downloads.rename shows a notice, and act rereads the list either way.
                    renaming = null
                    act { if (!Downloads.rename(activity, f, name)) store.showNotice("Impossible de renommer ce fichier") }
                }) { Text("Renommer") }
            },
            dismissButton = { TextButton({ renaming = null }) { Text("Annuler") } },
        )
    }
    // The count in the message comes from the list as it was last read.
    if (confirmAll) {
        AlertDialog(
            onDismissRequest = { confirmAll = false },
            title = { Text("Tout supprimer ?") },
            text = { Text("Les ${files.size} fichiers téléchargés seront supprimés de l'appareil.") },
            confirmButton = {
                TextButton({ confirmAll = false; act { Downloads.deleteAll(activity) } }) { Text("Tout supprimer") }
            },
            dismissButton = { TextButton({ confirmAll = false }) { Text("Annuler") } },
        )
    }
}

/** Leaves selection mode and empties the selection. */
fun endSelection(selecting: MutableState<Boolean>, selection: MutableState<Set<Uri>>) {
    selecting.value = false
    selection.value = emptySet()
}
