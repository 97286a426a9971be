/*
 * Draws the page layer for one BrowserTab, reading the tab's observable state and sending each
 * user action back to the tab or to BrowserStore. BrowserScreen stacks the top bar, a progress
 * bar, an optional find bar, the page or an error panel, and a video banner in a column. It then
 * draws the long-press dialog and the fullscreen view after that column in the same Box, so they
 * sit on top. BrowserTopBar owns the address field and the overflow menu. Every exit path returns
 * to the main screens by setting store.activeTab to null.
 */
package com.garsanix.dzbrowser.ui

import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Tab
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.garsanix.dzbrowser.MainActivity
import com.garsanix.dzbrowser.browser.BrowserTab
import com.garsanix.dzbrowser.data.BrowserStore

/** The page layer: address bar, menu, page, find bar, video banner, long-press dialog, fullscreen. */
@Composable
fun BrowserScreen(store: BrowserStore, tab: BrowserTab, activity: MainActivity) {
    // Both states are keyed by the tab, so showing another tab starts with the find bar closed and
    // an empty query.
    var finding by remember(tab) { mutableStateOf(false) }
    var query by remember(tab) { mutableStateOf("") }
    // The back handler and the close button both use this. It clears the local state and also
    // tells the tab to end its search.
    val closeFind = { finding = false; query = ""; tab.endFind() }

    // Fullscreen first, then the find bar, then the page history, then back to the main screens.
    BackHandler {
        // Only the first true branch runs, so each back press removes one layer. The conditions
        // are read from the tab's current state at the moment of the press.
        when {
            tab.fullscreenView != null -> tab.exitFullscreen()
            finding -> closeFind()
            tab.canGoBack -> tab.goBack()
            else -> store.activeTab = null
        }
    }

    // Later children of this Box draw over earlier ones, which is what puts the long-press dialog
    // and the fullscreen view above the page column.
    Box(Modifier.fillMaxSize()) {
        Surface(Modifier.fillMaxSize()) {
            // The inset padding keeps the bars and the page out from under the status and
            // navigation bars.
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
                // The callback only opens the find bar; nothing is searched until a query is
                // typed.
                BrowserTopBar(store, tab) { finding = true }
                if (tab.isLoading) {
                    // The division turns the tab's progress into the 0 to 1 fraction the indicator
                    // expects, so 45 becomes 0.45. The lambda form lets the indicator read the
                    // value itself when it draws.
                    LinearProgressIndicator({ tab.progress / 100f }, Modifier.fillMaxWidth())
                }
                if (finding) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Each change stores the text and reruns tab.find with the whole query,
                        // not just the added characters.
                        OutlinedTextField(
                            query, { query = it; tab.find(it) },
                            Modifier.weight(1f),
                            placeholder = { Text("Rechercher dans la page") },
                            singleLine = true, shape = RoundedCornerShape(14.dp),
                        )
                        // The match text is shown exactly as the tab provides it.
                        Text(tab.findMatches, Modifier.padding(horizontal = 8.dp))
                        // findNext(false) steps back and findNext(true) steps forward, matching
                        // the up and down arrows.
                        IconButton({ tab.findNext(false) }) { Icon(Icons.Default.KeyboardArrowUp, "Résultat précédent") }
                        IconButton({ tab.findNext(true) }) { Icon(Icons.Default.KeyboardArrowDown, "Résultat suivant") }
                        IconButton(closeFind) { Icon(Icons.Default.Close, "Fermer la recherche") }
                    }
                }
                // weight(1f) gives the page all the height that the bars and the banner leave.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // The value is copied to a local so the null check smart-casts for the Text
                    // below.
                    val error = tab.errorMessage
                    // While an error is set, the WebView is not in the layout at all; the retry
                    // button asks the tab to reload.
                    if (error != null) {
                        Column(
                            Modifier.fillMaxSize().padding(32.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            Text(error, textAlign = TextAlign.Center)
                            Spacer(Modifier.height(16.dp))
                            Button({ tab.reload() }) { Text("Réessayer") }
                        }
                    } else {
                        // A new WebView (after a renderer crash) gets a new AndroidView.
                        key(tab.webView) {
                            // The factory runs once per key. The tab's WebView may still sit in
                            // the container of an earlier AndroidView, and Android throws when a
                            // View that already has a parent is added to another. So the view is
                            // detached first.
                            AndroidView(
                                factory = { tab.webView.also { (it.parent as? ViewGroup)?.removeView(it) } },
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }
                }
                // Tapping the banner starts the download and clears detectedVideo, which hides the
                // banner.
                val video = tab.detectedVideo
                if (video != null) {
                    Surface(
                        Modifier.fillMaxWidth().clickable { tab.startDownload(video); tab.detectedVideo = null },
                        tonalElevation = 3.dp,
                    ) { DetectedVideoBanner(tab) }
                }
            }
        }

        // The dialog stays up while tab.longPress is set. The title prefers the link, falls back
        // to the image, and is empty when both are null. A target with only a link gets two
        // actions, one with only an image gets one, and one with both gets three.
        tab.longPress?.let { target ->
            AlertDialog(
                onDismissRequest = { tab.longPress = null },
                confirmButton = { TextButton({ tab.longPress = null }) { Text("Fermer") } },
                title = { Text(target.link ?: target.image.orEmpty(), maxLines = 2, overflow = TextOverflow.Ellipsis) },
                text = {
                    Column {
                        // Each action clears longPress first, which closes the dialog.
                        target.link?.let { link ->
                            DialogAction(Icons.Outlined.OpenInNew, "Ouvrir dans un nouvel onglet") {
                                // The new tab takes the current tab's private flag, so a link from
                                // a private tab opens in a private tab.
                                tab.longPress = null; store.openTab(activity, link, tab.isPrivate)
                            }
                            DialogAction(Icons.Outlined.ContentCopy, "Copier le lien") {
                                // After the copy, a short notice confirms it.
                                tab.longPress = null; copyText(activity, link); store.showNotice("Lien copié")
                            }
                        }
                        target.image?.let { image ->
                            DialogAction(Icons.Outlined.Image, "Télécharger l'image") {
                                // Images go through the same tab.startDownload path as the
                                // detected video banner.
                                tab.longPress = null; tab.startDownload(image)
                            }
                        }
                    }
                },
            )
        }

        // Vidéo en plein écran, au-dessus de tout.
        tab.fullscreenView?.let { view ->
            key(view) {
                // The fullscreen view is keyed, so a new view gets a new AndroidView. It is
                // detached from any earlier parent for the same reason as the WebView, and the
                // black background sits behind it.
                AndroidView(
                    factory = { view.also { (it.parent as? ViewGroup)?.removeView(it) } },
                    modifier = Modifier.fillMaxSize().background(Color.Black),
                )
            }
        }
    }
}

/**
 * Builds the top row of the page: a button back to the main screens, the address field, a
 * blocked-items counter and the overflow menu. The field's text is keyed by tab and tab.url, so a
 * navigation that changes the url discards unsent edits and shows the new address.
 */
@Composable
private fun BrowserTopBar(store: BrowserStore, tab: BrowserTab, onFind: () -> Unit) {
    var menu by remember { mutableStateOf(false) }
    // The field follows the tab's url; typing edits a local copy until it is submitted.
    var address by remember(tab, tab.url) { mutableStateOf(tab.url) }
    // Read here so the Go action can drop focus from the field after submitting.
    val focus = LocalFocusManager.current

    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton({ store.activeTab = null }) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Retour") }
        OutlinedTextField(
            address, { address = it },
            Modifier.weight(1f),
            placeholder = { Text("Rechercher ou saisir une adresse") },
            singleLine = true, shape = RoundedCornerShape(14.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = {
                if (address.isNotBlank()) tab.load(store.addressFor(address))
                focus.clearFocus()
            }),
        )
        // The shield and its count appear only once something has been blocked on the current
        // page.
        if (tab.blockedOnPage > 0) {
            Row(Modifier.padding(start = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Shield, "Éléments bloqués", Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                Text(tab.blockedOnPage.toString(), style = MaterialTheme.typography.labelMedium)
            }
        }
        Box {
            IconButton({ menu = true }) { Icon(Icons.Default.MoreVert, "Menu") }
            DropdownMenu(menu, { menu = false }) {
                // Every entry closes the menu before it acts.
                @Composable
                fun entry(label: String, icon: ImageVector, enabled: Boolean = true, checked: Boolean? = null, action: () -> Unit) =
                    DropdownMenuItem(
                        { Text(label) }, { menu = false; action() },
                        leadingIcon = { Icon(icon, null) },
                        trailingIcon = checked?.let { { Checkbox(it, null) } },
                        enabled = enabled,
                    )
                // The back and forward entries are disabled when the tab has no page in that
                // direction.
                entry("Précédent", Icons.AutoMirrored.Outlined.ArrowBack, tab.canGoBack) { tab.goBack() }
                entry("Suivant", Icons.AutoMirrored.Outlined.ArrowForward, tab.canGoForward) { tab.goForward() }
                // Stop and reload share one slot, chosen by tab.isLoading.
                if (tab.isLoading) entry("Arrêter", Icons.Outlined.Close) { tab.stop() }
                else entry("Actualiser", Icons.Outlined.Refresh) { tab.reload() }
                // Saves the tab's display title and current url; addBookmark adds nothing when
                // that url is already saved.
                entry("Ajouter aux favoris", Icons.Outlined.Star) {
                    store.addBookmark(tab.displayTitle, tab.url); store.showNotice("Ajouté aux favoris")
                }
                // onFind sets finding in BrowserScreen, which shows the find bar.
                entry("Rechercher dans la page", Icons.Outlined.Search, action = onFind)
                // The checkbox mirrors tab.desktopMode, and the entry toggles it.
                entry("Version ordinateur", Icons.Outlined.Computer, checked = tab.desktopMode) { tab.toggleDesktopMode() }
                entry("Télécharger la vidéo", Icons.Outlined.Movie) { tab.downloadPageVideo() }
                // This only raises the store flag; the downloads screen is shown by whatever reads
                // showDownloads.
                entry("Téléchargements", Icons.Outlined.Download) { store.showDownloads = true }
                // closeTab removes and destroys the tab. Because this is the active tab, it also
                // clears activeTab, which leaves this screen.
                entry("Fermer l'onglet", Icons.Outlined.Tab) { store.closeTab(tab) }
            }
        }
    }
}
