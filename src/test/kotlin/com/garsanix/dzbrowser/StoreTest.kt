/*
 * Tests BrowserStore's rules and persistence along with the start screen. They cover turning typed
 * text into an address or a search, history merging and clearing by time, intents sent to the app
 * (shared text and VIEW), and settings reloaded by a fresh BrowserStore. Some tests go through the
 * home field while others call store methods directly. A new BrowserStore(app) reads back what the
 * first one saved.
 */
package com.garsanix.dzbrowser

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.garsanix.dzbrowser.data.AppTheme
import com.garsanix.dzbrowser.data.BrowserStore
import com.garsanix.dzbrowser.data.HistoryEntry
import com.garsanix.dzbrowser.data.SearchEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StoreTest : AppTest() {

    @Test
    fun startShowsTheMainScreens() {
        launch()
        listOf("Accueil", "Onglets", "Bibliothèque", "Réglages").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        compose.onNodeWithText("Rechercher ou saisir une adresse").assertIsDisplayed()
        // The linked resources keep the ids of R.java.
        assertEquals("DzBrowser", activity.getString(R.string.app_name))
        // Resource names are resolved from their ids to check the linked resources.
        assertEquals("app_logo", activity.resources.getResourceEntryName(R.drawable.app_logo))
        assertEquals("Theme.DzBrowser", activity.resources.getResourceEntryName(R.style.Theme_DzBrowser))
    }

    @Test
    fun homeFieldOpensASearchOrAnAddress() {
        launch()
        // An engine set after launch is still used for the next search.
        store.searchEngine = SearchEngine.QWANT
        compose.onNode(hasSetTextAction()).performTextInput("chats noirs")
        compose.onNode(hasSetTextAction()).performImeAction()
        // The space between words is encoded as "+".
        assertEquals("https://www.qwant.com/?q=chats+noirs", loadedUrl(store.activeTab!!))

        store.activeTab = null
        compose.onNode(hasSetTextAction()).performTextReplacement("exemple.fr")
        compose.onNode(hasSetTextAction()).performImeAction()
        assertEquals("https://exemple.fr", loadedUrl(store.activeTab!!))
        // Each submission opens its own tab.
        assertEquals(2, store.tabs.size)
    }

    @Test
    fun addressRule() {
        launch()
        store.searchEngine = SearchEngine.STARTPAGE
        // An about: address is kept as given.
        assertEquals("about:blank", store.addressFor("about:blank"))
        // Surrounding spaces are trimmed, but a URL with a scheme is kept as typed, inner space
        // included.
        assertEquals("http://ex.org/a b", store.addressFor(" http://ex.org/a b "))
        assertEquals("https://ex.org/x", store.addressFor("ex.org/x"))
        // A space turns the input into a search even when it contains a dot.
        assertEquals("https://www.startpage.com/do/search?query=ex.org+x", store.addressFor("ex.org x"))
        assertEquals("https://www.startpage.com/do/search?query=chats", store.addressFor("chats"))
        // A colon not followed by "//" is searched for, with the colon encoded as %3A.
        assertEquals("https://www.startpage.com/do/search?query=note%3A+x", store.addressFor("note: x"))
    }

    @Test
    fun historyRules() {
        val now = System.currentTimeMillis()
        // This entry for the same URL is two minutes old, so it is outside the merge window.
        store.history.add(HistoryEntry("Ancienne", "https://ex.org/a", now - 120_000))
        store.addHistory("A", "https://ex.org/a")
        // A second visit to the same URL within the minute replaces the first entry's title.
        store.addHistory("A bis", "https://ex.org/a")
        store.addHistory("B", "https://ex.org/b")
        // The same URL in the same minute replaces its entry; an older visit stays.
        assertEquals(listOf("B", "A bis", "Ancienne"), store.history.map { it.title })

        store.history.add(HistoryEntry("Limite", "https://ex.org/c", now - 3_600_000))
        store.history.add(HistoryEntry("Avant", "https://ex.org/d", now - 3_600_001))
        // Entries at or after the cutoff are removed: "Limite", exactly at the cutoff, goes along
        // with every newer entry, while "Avant", 1 ms older, stays.
        store.clearHistory(now - 3_600_000)
        assertEquals(listOf("Avant"), store.history.map { it.title })
        // Without an argument every entry is cleared.
        store.clearHistory()
        assertTrue(store.history.isEmpty())
    }

    @Test
    fun sharedTextShowsTheLinkDialog() {
        // The shared text wraps the link in words, and the dialog is expected to pick out the URL
        // alone.
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Regarde https://ex.org/v?id=1 vite"))
        compose.onNodeWithText("Lien partagé").assertIsDisplayed()
        compose.onNodeWithText("https://ex.org/v?id=1").assertIsDisplayed()
        // Télécharger opens a tab at the shared link.
        compose.onNodeWithText("Télécharger").performClick()
        val tab = store.activeTab!!
        assertEquals("https://ex.org/v?id=1", loadedUrl(tab))
        // The story's tab downloads each part its scans find, once.
        tab.client.onPageFinished(tab.webView, "https://ex.org/v?id=1")
        scanFinds(tab, "https://cdn.ex.org/1.mp4", "https://cdn.ex.org/2.mp4")
        // Two parts found give two enqueued downloads and a notice with that count.
        assertEquals(2, enqueued())
        compose.onNodeWithText("2 partie(s) de la storie ajoutée(s)").assertIsDisplayed()
        // The wait lets the first notice expire before the next scan.
        idle(2500)
        // 2.mp4 was already queued, so only 3.mp4 is added, bringing the total to 3.
        scanFinds(tab, "https://cdn.ex.org/2.mp4", "https://cdn.ex.org/3.mp4")
        assertEquals(3, enqueued())
    }

    @Test
    fun viewIntentOpensATab() {
        // A VIEW intent loads its URL straight into a tab.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://ex.org/page")))
        assertEquals("https://ex.org/page", loadedUrl(store.activeTab!!))
    }

    @Test
    fun settingsHistoryAndBookmarksComeBack() {
        store.dataSaver = true
        store.appTheme = AppTheme.DARK
        store.searchEngine = SearchEngine.BING
        store.addHistory("Page", "https://ex.org/a")
        store.addBookmark("Favori", "https://ex.org/b")
        // recordShield(3, 2) should come back as 3 ads and 2 trackers blocked.
        store.recordShield(3, 2)
        val again = BrowserStore(app)
        assertTrue(again.dataSaver)
        assertEquals(AppTheme.DARK, again.appTheme)
        assertEquals(SearchEngine.BING, again.searchEngine)
        assertEquals(listOf("https://ex.org/a"), again.history.map { it.url })
        // The host is derived from the stored URL when history is reloaded.
        assertEquals("ex.org", again.history[0].host)
        assertEquals(listOf("Favori"), again.bookmarks.map { it.title })
        assertEquals(3 to 2, again.adsBlocked to again.trackersBlocked)
    }
}
