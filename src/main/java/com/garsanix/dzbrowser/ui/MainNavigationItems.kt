/*
 * Supplies the four items of the bottom navigation bar, each bound to
 * BrowserStore.selectedMainTab. An item shows as selected when its index matches, and a tap writes
 * its own index back. Because it is a RowScope extension, it has to be called inside a row such as
 * NavigationBar.
 */
package com.garsanix.dzbrowser.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CollectionsBookmark
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garsanix.dzbrowser.data.BrowserStore

/** Barre du bas : 0 accueil, 1 onglets, 2 bibliothèque, 3 réglages. */
@Composable
fun RowScope.MainNavigationItems(store: BrowserStore) {
    NavigationBarItem(store.selectedMainTab == 0, { store.selectedMainTab = 0 },
        { Icon(Icons.Outlined.Home, null) }, label = { Text("Accueil") })
    // The tabs item draws TabCountLabel with the store in place of a fixed icon.
    NavigationBarItem(store.selectedMainTab == 1, { store.selectedMainTab = 1 },
        { TabCountLabel(store) }, label = { Text("Onglets") })
    NavigationBarItem(store.selectedMainTab == 2, { store.selectedMainTab = 2 },
        { Icon(Icons.Outlined.CollectionsBookmark, null) }, label = { Text("Bibliothèque") })
    NavigationBarItem(store.selectedMainTab == 3, { store.selectedMainTab = 3 },
        { Icon(Icons.Outlined.Settings, null) }, label = { Text("Réglages") })
}
