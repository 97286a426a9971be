/*
 * Builds the app's root screen as layers stacked inside one Box: a scaffold whose bottom
 * navigation bar picks one of four main screens, then overlays for the active browser tab, the
 * downloads list, the shared-link dialog, a notice bubble and the lock screen. Each overlay shows
 * or hides based on a field of the shared BrowserStore, so other code opens or closes a layer by
 * setting that field. Later children of the Box draw above earlier ones, which is why the lock
 * screen is placed last.
 */
package com.garsanix.dzbrowser.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.OpenInBrowser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.garsanix.dzbrowser.MainActivity
import com.garsanix.dzbrowser.data.BrowserStore

@Composable
fun MainScreen(store: BrowserStore, activity: MainActivity) {
    Box(Modifier.fillMaxSize()) {
        // Zero insets keep the scaffold from adding system-bar padding itself; the notice bubble
        // below adds its own navigation-bar and keyboard padding instead.
        Scaffold(
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            bottomBar = {
                NavigationBar {
                    MainNavigationItems(store)
                }
            },
        ) { padding ->
            Box(Modifier.padding(padding)) {
                // Any index other than 0, 1 or 2 falls through to settings, so an out-of-range
                // selectedMainTab still shows a screen.
                when (store.selectedMainTab) {
                    0 -> HomeScreen(store, activity)
                    1 -> TabsScreen(store, activity)
                    2 -> LibraryScreen(store, activity)
                    else -> SettingsScreen(store, activity)
                }
            }
        }
        // Read once into a local so the visibility test and the content lambda see the same value,
        // and the null-safe let can hand a non-null tab to BrowserScreen.
        val activeTab = store.activeTab
        // The slide offset is a sixth of the content height, so on a 1200 px tall layer the
        // browser slides in from 200 px below its final position.
        AnimatedVisibility(
            visible = activeTab != null,
            enter = slideInVertically { it / 6 } + fadeIn(),
            exit = slideOutVertically { it / 6 } + fadeOut(),
        ) { activeTab?.let { BrowserScreen(store, it, activity) } }
        if (store.showDownloads) {
            // This back handler exists only while downloads are shown, so back closes that layer
            // first; the same close action is given to DownloadsScreen as its dismiss callback.
            BackHandler { store.showDownloads = false }
            DownloadsScreen(store, activity) { store.showDownloads = false }
        }
        // The dialog stays composed while sharedLink is non-null; each way out below sets it back
        // to null.
        store.sharedLink?.let { link -> SharedLinkDialog(store, activity, link) }

        // Bulle d'information (snackbar flottant en bas de l'écran). Surface pleine
        // opaque (M3 inverseSurface) → pas de texte derrière qui transparaît, et on remonte
        // au-dessus de la barre de nav + imePadding pour éviter que le clavier la masque.
        AnimatedVisibility(
            visible = store.notice != null,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .imePadding()
                .padding(bottom = 90.dp),
        ) {
            Surface(
                modifier = Modifier.padding(horizontal = 24.dp),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.inverseSurface,
                contentColor = MaterialTheme.colorScheme.inverseOnSurface,
                tonalElevation = 0.dp,
                shadowElevation = 6.dp,
            ) { MainScreenNoticeContent(store) }
        }
        // Écran de verrouillage. Au-dessus de tout.
        if (store.isLocked && store.appLock) LockScreen(store, activity)
    }
}

@Composable
private fun SharedLinkDialog(store: BrowserStore, activity: MainActivity, link: String) {
    // Tapping outside, pressing back or using the confirm button only clears the link without
    // acting on it.
    AlertDialog(
        onDismissRequest = { store.sharedLink = null },
        title = { SharedLinkDialogTitle() },
        text = {
            Column {
                // At most three lines of the link are shown; longer links are cut off.
                Text(link, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 3, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(12.dp))
                // Each action clears sharedLink before running, so the dialog closes even when the
                // action opens another screen or starts a download.
                DialogAction(Icons.Outlined.Download, "Télécharger") { store.sharedLink = null; store.downloadShared(activity, link) }
                DialogAction(Icons.Outlined.OpenInBrowser, "Ouvrir dans DzBrowser") { store.sharedLink = null; store.openTab(activity, link) }
                // The copy happens at once, then the store's notice bubble confirms it.
                DialogAction(Icons.Outlined.ContentCopy, "Copier le lien") { store.sharedLink = null; copyText(activity, link); store.showNotice("Lien copié") }
            }
        },
        confirmButton = { TextButton({ store.sharedLink = null }) { SharedLinkDismissLabel() } },
    )
}

/**
 * Row layout shared by dialog actions: icon, a 12 dp gap, then the label, which takes all
 * remaining width through weight so it sits next to the icon.
 */
@Composable
fun DialogAction(icon: ImageVector, label: String, onClick: () -> Unit) =
    TextButton(onClick, modifier = Modifier.fillMaxWidth()) { Icon(icon, null); Spacer(Modifier.width(12.dp)); Text(label, modifier = Modifier.weight(1f)) }

/**
 * The system service is cast to ClipboardManager, and setting the primary clip replaces whatever
 * was copied before, labelled "lien".
 */
fun copyText(context: Context, text: String) {
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("lien", text))
}
