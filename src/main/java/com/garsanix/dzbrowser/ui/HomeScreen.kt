/*
 * Draws the start page: a coloured header with the logo and app name, an address-or-search field,
 * the blocking totals, and a button for the downloads view. Typed text stays in this composable's
 * saveable state until it is submitted. On submit it goes to BrowserStore.openTab with the
 * activity, and the field is cleared. The totals are read from the store on each composition, and
 * the downloads button only writes store.showDownloads.
 */
package com.garsanix.dzbrowser.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.garsanix.dzbrowser.MainActivity
import com.garsanix.dzbrowser.R
import com.garsanix.dzbrowser.data.BrowserStore

/** Accueil : logo, recherche, bilan du bouclier et accès aux téléchargements. */
@Composable
fun HomeScreen(store: BrowserStore, activity: MainActivity) {
    // rememberSaveable keeps half-typed text across configuration changes such as rotation while
    // the screen stays in the composition.
    var query by rememberSaveable { mutableStateOf("") }
    // Blank text opens nothing; otherwise openTab decides between an address and a search.
    val submit = {
        if (query.isNotBlank()) {
            store.openTab(activity, query)
            // The field is cleared after the tab is opened. For example, typing ex.org and
            // pressing Go opens a tab, and the field is empty when the user returns.
            query = ""
        }
    }

    // The whole page scrolls as one column, so on short screens the totals and the downloads
    // button stay reachable below the header and the field.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The gradient runs under the status bar; the content starts below it.
        Column(
            Modifier.fillMaxWidth().background(Brand.hero).statusBarsPadding().padding(vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(painterResource(R.drawable.app_logo), null, Modifier.size(72.dp))
            Spacer(Modifier.size(10.dp))
            Text(
                stringResource(R.string.app_name), color = Color.White,
                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium,
            )
        }
        // The search icon and the keyboard's Go key share the submit lambda, so both obey the
        // blank check. singleLine makes Enter fire the Go action instead of inserting a newline.
        OutlinedTextField(
            query, { query = it },
            Modifier.fillMaxWidth().padding(16.dp),
            placeholder = { Text("Rechercher ou saisir une adresse") },
            trailingIcon = { IconButton(submit) { Icon(Icons.Outlined.Search, "Rechercher") } },
            singleLine = true, shape = RoundedCornerShape(14.dp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = { submit() }),
        )
        // clip comes before background, so the shield colour fills only the rounded shape. The
        // last padding applies inside the coloured card.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(20.dp)).background(Brand.shield).padding(20.dp),
        ) {
            Text("Protection", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.size(14.dp))
            Row {
                // Each total has weight 1f, so the two columns split the row width equally,
                // whatever their digit counts.
                ShieldTotal(store.adsBlocked, "Publicités bloquées", Modifier.weight(1f))
                ShieldTotal(store.trackersBlocked, "Traqueurs bloqués", Modifier.weight(1f))
            }
        }
        FilledTonalButton({ store.showDownloads = true }, Modifier.padding(16.dp)) {
            Icon(Icons.Outlined.Download, null)
            Spacer(Modifier.width(8.dp))
            Text("Téléchargements")
        }
    }
}

/**
 * Shows a large white number over a small white label. The white text is readable only on the dark
 * shield background behind it.
 */
@Composable
private fun ShieldTotal(count: Int, label: String, modifier: Modifier) = Column(modifier) {
    Text(count.toString(), color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
    Text(label, color = Color.White, style = MaterialTheme.typography.bodySmall)
}
