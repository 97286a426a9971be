/*
 * Drives the library screen's bookmark and history lists through the UI. Each test fills the store
 * directly, then openLibrary launches the app and taps the Bibliothèque bar item. search replaces
 * the text of the only text field on screen, while shown and absent check exact titles. The tests
 * cover filtering, opening and long-press actions on a bookmark, history rows across a clock
 * change, clearing by time span, and unlocking protected history.
 */
package com.garsanix.dzbrowser

import android.content.ClipboardManager
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.garsanix.dzbrowser.data.HistoryEntry
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

class LibraryTest : AppTest() {

    private fun openLibrary() {
        launch()
        compose.onNodeWithText("Bibliothèque").performClick()
    }

    /**
     * This needs exactly one node with a set-text action on screen; onNode fails on zero or
     * several.
     */
    private fun search(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    /**
     * onNodeWithText needs exactly one match, so a title shown twice would fail here.
     */
    private fun shown(vararg titles: String) = titles.forEach { compose.onNodeWithText(it).assertIsDisplayed() }

    private fun absent(vararg titles: String) = titles.forEach { compose.onNodeWithText(it).assertDoesNotExist() }

    @Test
    fun listsAndSearch() {
        store.addBookmark("Météo", "https://meteo.fr/")
        store.addBookmark("Recettes", "https://cuisine.ex.org/")
        store.addHistory("Nouvelles", "https://news.ex.org/")
        store.addHistory("Cartes", "https://maps.ex.org/")
        openLibrary()
        shown("Météo", "Recettes")
        // The query matches the bookmark's URL host, not its title, and is given in upper case.
        search("CUISINE")   // URL, case ignored
        shown("Recettes")
        absent("Météo")
        // The "CUISINE" query carries over to the history list, where nothing matches.
        compose.onNodeWithText("Historique").performClick()
        shown("Aucun résultat")
        search("cartes")    // title
        shown("Cartes")
        absent("Nouvelles")
        // An empty query brings back every entry.
        search("")
        shown("Cartes", "Nouvelles")
    }

    @Test
    fun openAndLongPressActions() {
        val url = "https://meteo.fr/"
        store.addBookmark("Météo", url)
        openLibrary()
        // A plain tap opens the bookmark in a normal tab.
        compose.onNodeWithText("Météo").performClick()
        assertEquals(url, loadedUrl(store.activeTab!!))
        assertFalse(store.activeTab!!.isPrivate)

        fun action(label: String) {
            // Opening a link leaves the library, so the active tab is cleared before each long
            // press to show the list again.
            store.activeTab = null
            compose.onNodeWithText("Météo").performTouchInput { longClick() }
            compose.onNodeWithText(label).performClick()
        }
        action("Ouvrir dans un nouvel onglet")
        assertEquals(url, loadedUrl(store.activeTab!!))
        assertFalse(store.activeTab!!.isPrivate)
        // The new tab is added beside the first instead of replacing it.
        assertEquals(2, store.tabs.size)

        action("Ouvrir en navigation privée")
        val tab = store.activeTab!!
        assertTrue(tab.isPrivate)
        assertEquals(url, loadedUrl(tab))
        // Finishing a page load in the private tab must not record a visit, so history stays
        // empty.
        shadowOf(tab.webView).webViewClient.onPageFinished(tab.webView, url)
        assertTrue(store.history.isEmpty())

        action("Copier le lien")
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(url, clip.getItemAt(0).text.toString())
        // A notice confirms the copy.
        shown("Lien copié")

        action("Supprimer")
        // Supprimer removes the bookmark from the store as well as from the screen.
        assertTrue(store.bookmarks.isEmpty())
        absent("Météo")
    }

    @Test
    fun sameUrlVisitsAtOneClockTimeWhenClocksGoBackAreBothListed() {
        val zone = TimeZone.getDefault()
        // The zone is changed for the whole JVM and restored in finally, so other tests keep their
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"))
        try {
            // 02:30 summer time, then 02:30 winter time, on 25 October 2026.
            store.history.addAll(listOf(1_792_891_800_000, 1_792_888_200_000).map { HistoryEntry("Nuit", "https://ex.org/n", it) })
            openLibrary()
            compose.onNodeWithText("Historique").performClick()
            // Two nodes show that an identical title, URL and displayed time do not merge the two
            // visits into one row.
            assertEquals(2, compose.onAllNodesWithText("Nuit").fetchSemanticsNodes().size)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun clearMenuRemovesTheSpan() {
        val now = System.currentTimeMillis()
        // The entries are 30 minutes, 5 hours and 3 days old, newest first.
        store.history.addAll(listOf(
            HistoryEntry("Récente", "https://ex.org/r", now - 1_800_000),
            HistoryEntry("Matin", "https://ex.org/m", now - 5 * 3_600_000),
            HistoryEntry("Ancienne", "https://ex.org/a", now - 3 * 86_400_000),
        ))
        openLibrary()
        compose.onNodeWithText("Historique").performClick()

        fun clear(span: String) {
            compose.onNodeWithContentDescription("Effacer").performClick()
            compose.onNodeWithText(span).performClick()
        }
        // The last hour holds only the 30-minute entry.
        clear("Dernière heure")
        assertEquals(listOf("Matin", "Ancienne"), store.history.map { it.title })
        absent("Récente")
        // The last 24 hours now hold only the 5-hour entry; the 3-day entry stays.
        clear("Dernières 24 h")
        assertEquals(listOf("Ancienne"), store.history.map { it.title })
        shown("Ancienne")
        clear("Tout l'historique")
        assertTrue(store.history.isEmpty())
        shown("L'historique est vide.")
    }

    @Test
    fun lockedHistoryShowsAfterUnlock() {
        // The lock is set before launch, so the history tab opens already protected.
        store.lockHistory = true
        store.addHistory("Secrète", "https://ex.org/s")
        openLibrary()
        compose.onNodeWithText("Historique").performClick()
        shown("L'historique est protégé")
        absent("Secrète")
        // The clear button is hidden while history is locked.
        compose.onNodeWithContentDescription("Effacer").assertDoesNotExist()
        // No biometric or device credential usable: Biometrics passes at once.
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        compose.onNodeWithText("Déverrouiller").performClick()
        shown("Secrète")
        absent("L'historique est protégé")
    }
}
