/*
 * Drives tab behaviour under Robolectric. Each test launches MainActivity through AppTest, usually
 * opens a tab on ex.org, and then calls the tab's WebViewClient and WebChromeClient callbacks by
 * hand, as a WebView would. It then checks the store, the shadow WebView and the Compose tree. The
 * order of steps inside a test matters: a page callback must run before the counts or history it
 * feeds are read, and the UI is asserted only after compose.waitForIdle or idle has run.
 */
package com.garsanix.dzbrowser

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.garsanix.dzbrowser.browser.AdBlocker
import com.garsanix.dzbrowser.browser.AdBlocker.Kind
import com.garsanix.dzbrowser.browser.BrowserTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

class BrowserTest : AppTest() {

    /**
     * Launches the activity first, so it is meant to be called once per test. The !! fails the
     * test if openTab left no active tab.
     */
    private fun openTab(isPrivate: Boolean = false): BrowserTab {
        launch()
        store.openTab(activity, "ex.org", isPrivate)
        compose.waitForIdle()
        return store.activeTab!!
    }

    private fun request(url: String, mainFrame: Boolean = false, accept: String? = null) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = accept?.let { mapOf("Accept" to it) } ?: emptyMap()
    }

    /**
     * Opens the overflow menu by its content description, then taps the item by its visible text.
     * Both must be in the current tree.
     */
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun finishedPageLandsInHistoryAndShowsItsBlockedCount() {
        launch()
        compose.onNode(hasSetTextAction()).performTextInput("ex.org")
        compose.onNode(hasSetTextAction()).performImeAction()
        val tab = store.activeTab!!
        // The top bar shows the address and loads a new one by the same rule.
        compose.onNode(hasSetTextAction() and hasText("https://ex.org")).performTextReplacement("ex.org/b")
        compose.onNode(hasSetTextAction() and hasText("ex.org/b")).performImeAction()
        assertEquals("https://ex.org/b", loadedUrl(tab))
        tab.client.onPageStarted(tab.webView, "https://ex.org/b", null)
        // One tracker request and one ad request during the load. The counts are read only after
        // onPageFinished.
        tab.client.shouldInterceptRequest(tab.webView, request("https://www.google-analytics.com/collect"))
        tab.client.shouldInterceptRequest(tab.webView, request("https://ads.doubleclick.net/x"))
        tab.client.onPageFinished(tab.webView, "https://ex.org/b")
        // Only the finished load enters the history. The first load was never started or finished
        // through these callbacks, so there is exactly one entry.
        assertEquals(listOf("https://ex.org/b"), store.history.map { it.url })
        // The title is the WebView's at the end of the load (Robolectric's gives the loaded URL).
        assertEquals(tab.webView.title, store.history[0].title)
        // One ad and one tracker: the home totals show 1 and 1, the top bar 2.
        compose.onNodeWithContentDescription("Éléments bloqués").assertIsDisplayed()
        compose.onNodeWithText("2").assertIsDisplayed()
    }

    @Test
    fun adRequestIsAnsweredEmptyAndCounted() {
        val tab = openTab()
        // A blocked request gets a response whose stream is already at its end, so read returns
        // -1.
        val blocked = tab.client.shouldInterceptRequest(tab.webView, request("https://ads.doubleclick.net/x"))!!
        assertEquals(-1, blocked.data.read())
        // An ordinary script gets null, which lets the WebView fetch it itself.
        assertNull(tab.client.shouldInterceptRequest(tab.webView, request("https://ex.org/app.js")))
        store.dataSaver = true   // saved data is answered empty as well, but is no ad
        assertNotNull(tab.client.shouldInterceptRequest(tab.webView, request("https://ex.org/a.png")))
        tab.client.onPageFinished(tab.webView, "https://ex.org/")
        // The image blocked by data saving counts in neither total, so the pair stays (1, 0).
        // blockedOnPage is also 1, the ad alone.
        assertEquals(1 to 0, store.adsBlocked to store.trackersBlocked)
        assertEquals(1, tab.blockedOnPage)
    }

    @Test
    fun bookmarkedPageIsListedInTheLibrary() {
        val tab = openTab()
        // Sets the title the bookmark takes, since the library row is then found by that text.
        tab.chrome.onReceivedTitle(tab.webView, "Exemple")
        menu("Ajouter aux favoris")
        compose.onNodeWithText("Ajouté aux favoris").assertIsDisplayed()
        // Back leaves the page view for the main screens, where the library item can be tapped.
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.onNodeWithText("Bibliothèque").performClick()
        compose.onNodeWithText("Exemple").assertIsDisplayed()
    }

    @Test
    fun findBarShowsTheCountFromTheFindListener() {
        val tab = openTab()
        menu("Rechercher dans la page")
        compose.onNode(hasSetTextAction() and hasText("Rechercher dans la page")).performTextInput("chat")
        // The listener BrowserTab set, which the WebView calls; Robolectric's shadow has no getter.
        val listener = ReflectionHelpers.getField<WebView.FindListener>(tab.webView, "mFindListener")
        // The first argument is shown plus one: an active match of 1 out of 5 reads 2/5. No
        // matches, 0 and 0, read 0/0.
        listener.onFindResultReceived(1, 5, true)
        compose.onNodeWithText("2/5").assertIsDisplayed()
        listener.onFindResultReceived(0, 0, true)
        compose.onNodeWithText("0/0").assertIsDisplayed()
        compose.onNodeWithContentDescription("Fermer la recherche").performClick()
        // Closing the find bar removes the counter from the tree.
        compose.onNodeWithText("0/0").assertDoesNotExist()
    }

    @Test
    fun longPressedLinkOpensInANewTabWithTheTabsPrivacy() {
        val tab = openTab(isPrivate = true)
        val shadow = shadowOf(tab.webView)
        // The long-press handler reads this link hit test and returns true to consume the press.
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://ex.org/l"))
        assertTrue(shadow.onLongClickListener.onLongClick(tab.webView))
        compose.onNodeWithText("Ouvrir dans un nouvel onglet").performClick()
        val opened = store.activeTab!!
        assertNotSame(tab, opened)
        assertEquals("https://ex.org/l", loadedUrl(opened))
        // The new tab takes the private flag of the tab the link came from.
        assertTrue(opened.isPrivate)
        compose.onNodeWithText("Ouvrir dans un nouvel onglet").assertDoesNotExist()
    }

    @Test
    fun videoFoundByThePageScanIsProposedAndDownloadedOnTap() {
        val tab = openTab()
        tab.client.onPageFinished(tab.webView, "https://ex.org/")
        // Two addresses are found. The blob: one is passed over, the mp4 is offered, and nothing
        // is enqueued until the banner is tapped.
        scanFinds(tab, "blob:https://ex.org/x", "https://cdn.ex.org/v.mp4")
        assertEquals(0, enqueued())
        compose.onNodeWithText("Vidéo détectée").performClick()
        assertEquals(1, enqueued())
        // After the download is queued, the tab's detected video is cleared, and a notice names
        // the file by the last segment of its path.
        assertNull(tab.detectedVideo)
        compose.onNodeWithText("Téléchargement : v.mp4").assertIsDisplayed()
    }

    @Test
    fun menuVideoDownloadOnAPageWithoutVideoSaysSo() {
        val tab = openTab()
        menu("Télécharger la vidéo")
        // With only a blob: address found, the scan counts as finding no video.
        scanFinds(tab, "blob:https://ex.org/x")
        compose.onNodeWithText("Aucune vidéo trouvée sur cette page").assertIsDisplayed()
    }

    @Test
    fun mainFrameErrorShowsItsMessageAndRetryReloads() {
        val tab = openTab()
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        val message = "Impossible de joindre le site. Vérifiez votre connexion."
        // A sub-resource error comes first and must not replace the page.
        tab.client.onReceivedError(tab.webView, request("https://cdn.ex.org/a.js"), error)
        compose.onNodeWithText(message).assertDoesNotExist()   // a sub-resource's error keeps the page
        tab.client.onReceivedError(tab.webView, request("https://ex.org", mainFrame = true), error)
        compose.onNodeWithText(message).assertIsDisplayed()
        compose.onNodeWithText("Réessayer").performClick()
        // Retry clears the message and reloads exactly once.
        assertNull(tab.errorMessage)
        assertEquals(1, shadowOf(tab.webView).reloadInvocations)
    }

    @Test
    fun backLeavesFullscreenThenGoesBackInThePageThenToTheMainScreens() {
        val tab = openTab()
        val shadow = shadowOf(tab.webView)
        shadow.setCanGoBack(true)
        tab.client.doUpdateVisitedHistory(tab.webView, "https://ex.org/b", false)
        var hidden = false
        tab.chrome.onShowCustomView(View(activity), WebChromeClient.CustomViewCallback { hidden = true })
        fun back() = activity.onBackPressedDispatcher.onBackPressed().also { compose.waitForIdle() }

        // The first back press only hides the custom view through its callback, leaving page
        // history untouched.
        back()
        assertTrue(hidden)
        assertNull(tab.fullscreenView)
        assertEquals(0, shadow.goBackInvocations)
        // The second press goes back in the WebView, and the same tab stays active.
        back()
        assertEquals(1, shadow.goBackInvocations)
        assertSame(tab, store.activeTab)
        shadow.setCanGoBack(false)
        tab.client.doUpdateVisitedHistory(tab.webView, "https://ex.org/", false)
        // With no page history left, back clears activeTab, which returns to the main screens.
        back()
        assertNull(store.activeTab)
    }

    @Test
    fun adBlockerRules() {
        // All three flags default to on, so each assertion switches off only the flag it tests.
        fun check(url: String, ads: Boolean = true, trackers: Boolean = true, saver: Boolean = true, mainFrame: Boolean = false, accept: String? = null) =
            AdBlocker.check(request(url, mainFrame, accept), ads, trackers, saver)
        // A listed host matches itself and its subdomains, ignoring case, but not a longer name
        // that merely ends with the same letters.
        assertEquals(Kind.AD, check("https://a.b.doubleclick.net/x"))
        assertEquals(Kind.AD, check("https://DoubleClick.net/"))
        assertNull(check("https://notdoubleclick.net/x"))
        // A listed host keeps its own kind for an image; no host is in both lists, ads come first.
        assertEquals(Kind.AD, check("https://ads.doubleclick.net/a.png"))
        assertEquals(Kind.TRACKER, check("https://www.google-analytics.com/p.gif"))
        // Data saving treats a request as an image either by its file extension, regardless of
        // case and of the query, or by an Accept header naming an image type.
        assertEquals(Kind.DATA, check("https://ex.org/img/Photo.JPG?x=1"))
        assertEquals(Kind.DATA, check("https://ex.org/pic", accept = "image/webp,*/*"))
        assertNull(check("https://ex.org/a/b"))
        // A main-frame request is not blocked as data even when it looks like an image, and a
        // data: image address is left alone.
        assertNull(check("https://ex.org/page.png", mainFrame = true, accept = "image/png"))
        assertNull(check("data:image/png;base64,AAAA"))
        // Turning a flag off disables only its own kind.
        assertNull(check("https://ads.doubleclick.net/x", ads = false))
        assertNull(check("https://www.google-analytics.com/c", trackers = false))
        assertNull(check("https://ex.org/a.png", saver = false))
    }

    @Test
    fun popupWithoutGestureIsBlockedAndCountedWithGestureAdopted() {
        val tab = openTab()
        // Wraps a fresh transport in a message on the main looper. The transport comes back only
        // when onCreateWindow accepts the window.
        fun popup(gesture: Boolean): WebView.WebViewTransport? {
            val transport = tab.webView.WebViewTransport()
            val msg = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
            return transport.takeIf { tab.chrome.onCreateWindow(tab.webView, false, gesture, msg) }
        }
        // Without a gesture the popup is refused, no tab is added, and it counts as one blocked ad
        // once the page finishes.
        assertNull(popup(gesture = false))
        assertEquals(listOf(tab), store.tabs.toList())
        tab.client.onPageFinished(tab.webView, "https://ex.org/")
        assertEquals(1, tab.blockedOnPage)
        assertEquals(1, store.adsBlocked)

        // With a gesture a child tab is opened and made active, and its WebView is the one handed
        // back through the transport.
        val transport = popup(gesture = true)!!
        val child = store.activeTab!!
        assertNotSame(tab, child)
        assertSame(child.webView, transport.webView)
        assertEquals(2, store.tabs.size)
        // With popup blocking off, even a popup without a gesture opens, making a third tab.
        store.blockPopups = false
        assertNotNull(popup(gesture = false))
        assertEquals(3, store.tabs.size)
    }

    @Test
    fun fileFieldGetsThePickedFileOrNullOnCancel() {
        val tab = openTab()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // Collects each answer the page's file field receives, where null stands for a cancelled
        // pick.
        val given = mutableListOf<List<Uri>?>()
        val shadow = shadowOf(activity)
        fun choose(code: Int, answer: Intent?) {
            assertTrue(tab.chrome.onShowFileChooser(tab.webView, { given += it?.toList() }, params))
            // Feeds the result back for the chooser intent the tab started.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, code, answer)
        }
        val file = Uri.parse("content://media/external/file/7")
        choose(Activity.RESULT_OK, Intent().setData(file))
        choose(Activity.RESULT_CANCELED, null)
        // One file for OK and null for cancel, in call order.
        assertEquals(listOf(listOf(file), null), given)
    }

    @Test
    fun outsideLinksGoToOtherAppsOrFallBack() {
        val tab = openTab()
        fun open(url: String) = tab.client.shouldOverrideUrlLoading(tab.webView, request(url, mainFrame = true))
        // An https address stays in the WebView, so the call returns false. A tel: address is sent
        // out as a browsable VIEW intent, and the tab keeps its page.
        assertFalse(open("https://ex.org/a"))
        assertTrue(open("tel:123"))
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "tel:123", sent.action to sent.dataString)
        assertTrue(sent.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals("https://ex.org", loadedUrl(tab))
        // checkActivities(true) makes Robolectric fail when no activity handles an intent, so the
        // intent: address below falls back to its browser_fallback_url.
        shadowOf(app).checkActivities(true)
        assertTrue(open("intent://x#Intent;scheme=zz;S.browser_fallback_url=https%3A%2F%2Fex.org%2Ff;end"))
        assertEquals("https://ex.org/f", loadedUrl(tab))
        // A fallback that is not a web address is not loaded, so the tab stays on its last page.
        open("intent://x#Intent;scheme=zz;S.browser_fallback_url=tel%3A123;end")
        assertEquals("https://ex.org/f", loadedUrl(tab))
        // A mailto: link with no app to handle it shows a notice instead.
        open("mailto:a@ex.org")
        compose.onNodeWithText("Aucune application pour ouvrir ce lien").assertIsDisplayed()
    }

    @Test
    fun crashedRendererGivesANewWebViewOnTheLastPage() {
        val tab = openTab()
        val old = tab.webView
        // Returning true reports the crash as handled. The tab swaps in a new WebView, destroys
        // and detaches the old one, and loads the last address again.
        assertTrue(tab.client.onRenderProcessGone(old, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        compose.waitForIdle()
        assertEquals("https://ex.org", loadedUrl(tab))
        assertTrue(shadowOf(old).wasDestroyCalled())
        assertNull(old.parent)
        assertNotNull(tab.webView.parent)
    }

    @Test
    fun desktopModeSetsItsAgentAndReloadsThenRestoresTheDefault() {
        val tab = openTab()
        // Reads the default agent before switching, so that the second toggle can be compared with
        // it.
        val default = tab.webView.settings.userAgentString
        menu("Version ordinateur")
        assertEquals(BrowserTab.DESKTOP_UA, tab.webView.settings.userAgentString)
        // Switching the agent reloads the page once.
        assertEquals(1, shadowOf(tab.webView).reloadInvocations)
        menu("Version ordinateur")
        assertEquals(default, tab.webView.settings.userAgentString)
    }
}
