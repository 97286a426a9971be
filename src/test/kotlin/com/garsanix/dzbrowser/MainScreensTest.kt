/*
 * Checks the bottom bar's screens and tab count, a setting saved and applied to open tabs, closing
 * a tab, the app lock after a stop, and how long notices stay. openTab opens through the store and
 * then clears the active tab so the main screens are shown again. bar clicks a clickable node by
 * its label. tabCount looks for the count inside the Onglets item in the unmerged tree.
 */
package com.garsanix.dzbrowser

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.garsanix.dzbrowser.browser.BrowserTab
import com.garsanix.dzbrowser.data.BrowserStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

class MainScreensTest : AppTest() {

    /**
     * Requiring a click action picks the bar item over any plain text with the same label.
     */
    private fun bar(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()

    /** The count drawn in the bar's Onglets item (the item leaves it out of its merged semantics). */
    private fun tabCount(n: String) = compose.onNode(
        hasText(n) and hasAnyAncestor(hasClickAction() and hasAnyChild(hasText("Onglets"))), useUnmergedTree = true,
    ).assertIsDisplayed()

    private fun shown(text: String) = compose.onNodeWithText(text).assertIsDisplayed()

    /** Opens a tab from the store, then leaves the browser for the main screens. */
    private fun openTab(input: String, private: Boolean = false): BrowserTab {
        store.openTab(activity, input, private)
        // The tab is returned before the active tab is cleared, so tests can still reach its
        // WebView.
        return store.activeTab!!.also { store.activeTab = null }
    }

    @Test
    fun barSwitchesTheScreensAndCountsTabs() {
        launch()
        // Blank text opens nothing.
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNode(hasSetTextAction()).performImeAction()
        assertTrue(store.tabs.isEmpty())
        tabCount("0")
        bar("Onglets")
        shown("Aucun onglet ouvert")
        bar("Bibliothèque")
        // "Favoris" appears more than once on the library screen, so the first match is taken.
        compose.onAllNodesWithText("Favoris")[0].assertIsDisplayed()
        bar("Réglages")
        shown("Moteur de recherche")
        bar("Onglets")
        openTab("ex.org")
        shown("https://ex.org")
        tabCount("1")
        bar("Accueil")
        compose.onNode(hasSetTextAction()).assertIsDisplayed()
    }

    @Test
    fun switchedSettingIsSavedAndReachesOpenTabs() {
        launch()
        val tab = openTab("ex.org")
        bar("Réglages")
        // Scrolling first reaches the item even when it sits below the visible part of the
        // settings list.
        compose.onNodeWithText("Économiseur de données").performScrollTo().performClick()
        // A fresh BrowserStore reads saved values, so this proves the switch was persisted, not
        // only held in memory.
        assertTrue(BrowserStore(app).dataSaver)
        // Data saver turns off automatic image loading on the tab that was already open.
        assertFalse(tab.webView.settings.loadsImagesAutomatically)
        compose.onNodeWithText("Sombre").performClick()
        assertTrue(store.isNightModeActive())
        // The open page turns dark too.
        assertTrue("invert(1)" in shadowOf(tab.webView).lastEvaluatedJavascript.orEmpty())
    }

    @Test
    fun tabClosedFromTheTabsScreenIsDestroyed() {
        launch()
        val kept = openTab("ex.org")
        // The second tab is private, so the tabs screen should show its Privé label.
        val closed = openTab("ex.net", private = true)
        val webView = closed.webView
        bar("Onglets")
        shown("Privé")
        // Tapping a row makes that tab the active one.
        compose.onNodeWithText("https://ex.org").performClick()
        assertEquals(kept, store.activeTab)
        store.activeTab = null
        // Index 1 is the second row, the private ex.net tab.
        compose.onAllNodesWithContentDescription("Fermer l'onglet")[1].performClick()
        assertEquals(listOf(kept), store.tabs.toList())
        // Closing from the list must also destroy the tab's WebView.
        assertTrue(shadowOf(webView).wasDestroyCalled())
        compose.onNodeWithText("https://ex.net").assertDoesNotExist()
    }

    @Test
    fun lockComesBackAfterStopAndUnlocks() {
        // The lock is enabled before launch, yet the first start shows no lock screen.
        store.appLock = true
        launch()
        compose.onNodeWithText("DzBrowser est verrouillé").assertDoesNotExist()
        activity.recreate()   // passes through onStop
        idle()
        shown("DzBrowser est verrouillé")
        // No biometric or device credential usable: Biometrics passes at once.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        compose.onNodeWithText("Déverrouiller").performClick()
        // Passing the check clears the store's locked state as well as the lock screen.
        assertFalse(store.isLocked)
        compose.onNodeWithText("DzBrowser est verrouillé").assertDoesNotExist()
    }

    @Test
    fun noticeShowsThenGoes() {
        launch()
        store.showNotice("Page enregistrée")
        idle(2000)
        // A newer notice replaces the earlier one and gets its own few seconds.
        store.showNotice("Lien copié")
        idle(2000)
        // Four seconds after the first notice it is gone and the newer one still shows.
        compose.onNodeWithText("Page enregistrée").assertDoesNotExist()
        shown("Lien copié")
        idle(2000)
        // The second notice is gone 4 s after it appeared but was there at 2 s, so a notice lasts
        // between 2 and 4 seconds.
        compose.onNodeWithText("Lien copié").assertDoesNotExist()
    }
}
