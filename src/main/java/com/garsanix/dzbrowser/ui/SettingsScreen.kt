/*
 * Lays out the settings as a scrolling column that reads every value from BrowserStore and writes
 * each change straight back to it. No setting is held in local state. Search engines come from
 * SearchEngine.entries, so each enum constant adds a row with its label and detail. A row is
 * marked when its engine equals store.searchEngine. Protection and security toggles go through
 * SwitchRow, where the whole row is the tap target.
 */
package com.garsanix.dzbrowser.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garsanix.dzbrowser.MainActivity
import com.garsanix.dzbrowser.data.AppTheme
import com.garsanix.dzbrowser.data.BrowserStore
import com.garsanix.dzbrowser.data.SearchEngine

/** Réglages : moteur de recherche, thème, blocages et verrouillage. */
@Composable
fun SettingsScreen(store: BrowserStore, activity: MainActivity) {
    Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())) {
        Text(
            "Réglages", Modifier.padding(start = 20.dp, top = 12.dp),
            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium,
        )
        SectionTitle("Moteur de recherche")
        // Rows follow enum declaration order. Tapping the row that is already selected writes the
        // same value again.
        SearchEngine.entries.forEach { engine ->
            val selected = store.searchEngine == engine
            // The radio button has a null onClick, so it only displays the state. The row's
            // selectable modifier takes the tap and gives the row radio-button semantics for
            // accessibility.
            ListItem(
                colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background),
                headlineContent = { Text(engine.label) },
                supportingContent = { Text(engine.detail) },
                leadingContent = { RadioButton(selected, null) },
                modifier = Modifier.selectable(selected, role = Role.RadioButton) { store.searchEngine = engine },
            )
        }
        SectionTitle("Thème")
        // Theme and label pairs in display order. The index i and the list size of 3 let itemShape
        // round only the outer ends of the first and last buttons.
        val themes = listOf(AppTheme.SYSTEM to "Système", AppTheme.LIGHT to "Clair", AppTheme.DARK to "Sombre")
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            themes.forEachIndexed { i, (theme, label) ->
                SegmentedButton(store.appTheme == theme, {
                    store.appTheme = theme
                    // This call must follow the assignment, so that applyNightMode sees the theme
                    // that was just tapped.
                    store.applyNightMode()
                }, SegmentedButtonDefaults.itemShape(i, themes.size)) { Text(label) }
            }
        }
        // The store's setters save each change and pass it on to the open tabs.
        SectionTitle("Protection")
        SwitchRow("Bloquer les publicités", store.blockAds) { store.blockAds = it }
        SwitchRow("Bloquer les traqueurs", store.blockTrackers) { store.blockTrackers = it }
        SwitchRow("Économiseur de données", store.dataSaver) { store.dataSaver = it }
        SwitchRow("Bloquer les fenêtres surgissantes", store.blockPopups) { store.blockPopups = it }
        SwitchRow("Bloquer la lecture automatique", store.blockAutoplay) { store.blockAutoplay = it }
        SectionTitle("Sécurité")
        // appLock and lockHistory are separate flags, and this screen never sets one from the
        // other.
        SwitchRow("Verrouiller l'application", store.appLock) { store.appLock = it }
        SwitchRow("Protéger l'historique", store.lockHistory) { store.lockHistory = it }
    }
}

/**
 * Shared heading style for the groups: the primary colour, with extra top padding to separate each
 * group from the one above.
 */
@Composable
private fun SectionTitle(text: String) = Text(
    text, Modifier.padding(start = 20.dp, top = 20.dp, bottom = 6.dp),
    color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall,
)

/** The whole row toggles; the switch itself only shows the state. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) = ListItem(
    colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background),
    headlineContent = { Text(label) },
    trailingContent = { Switch(checked, null) },
    modifier = Modifier.toggleable(checked, role = Role.Switch, onValueChange = onChange),
)
