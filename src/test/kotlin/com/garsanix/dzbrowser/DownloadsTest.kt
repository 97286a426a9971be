/*
 * Tests the downloads feature on a narrow screen: data: URLs saved from a tab, the downloads list
 * with its count and sizes, rename, delete, copying a selection into a picked folder, and link
 * downloads handed to the system DownloadManager. The helpers build on each other. save starts a
 * download and reads the saved name from the store's notice. until polls while idling the main
 * thread for up to five seconds. shown waits for text to appear, and openWith combines them to
 * reach the downloads screen with known files. The last two tests call Downloads directly, without
 * launching the app.
 */
package com.garsanix.dzbrowser

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.util.Base64
import android.webkit.CookieManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.garsanix.dzbrowser.browser.Downloads
import com.garsanix.dzbrowser.stubs.DocumentsStub
import com.garsanix.dzbrowser.stubs.HostStubs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The rename dialog's text field never goes idle above 320dp under Robolectric (robolectric#8460).
@Config(qualifiers = "w320dp-h760dp-mdpi")
class DownloadsTest : AppTest() {

    /** Saves [bytes] as a data: download of the open tab; gives the saved name. */
    private fun save(bytes: ByteArray, type: String = "text/plain"): String {
        // The wait below ends only once the notice differs from this value, so the new save's
        // notice is the one read.
        val before = store.notice
        // NO_WRAP keeps the Base64 body on one line, so the data: URL has no line breaks;
        // "Bonjour" (7 bytes) gives a 12-character body.
        store.activeTab!!.startDownload("data:$type;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP))
        until { store.notice != before }
        // The saved name is whatever follows the "Enregistré : " prefix; a notice in another form
        // would come back whole.
        return store.notice!!.removePrefix("Enregistré : ")
    }

    /** Runs the main thread until [done] (work in store.scope, then on Dispatchers.IO). */
    private fun until(done: () -> Boolean) {
        // The deadline is 5 seconds, checked every 10 ms, and idle() between checks lets
        // main-thread work posted from the background run.
        val end = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < end) { Thread.sleep(10); idle() }
        // Checking again after the loop turns a timeout into a test failure instead of a silent
        // return.
        assertTrue(done())
    }

    /** Waits for [text]: the screen reads the list on Dispatchers.IO after each action. */
    private fun shown(text: String, substring: Boolean = false) =
        until { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Starts the app, saves [texts] from a tab, then opens the downloads screen. */
    private fun openWith(vararg texts: String): List<String> {
        launch()
        store.openTab(activity, "ex.org")
        val names = texts.map { save(it.toByteArray()) }
        // Clearing the active tab leaves the browser, so the downloads screen can be shown by
        // setting the store flag directly.
        store.activeTab = null
        store.showDownloads = true
        // The header "N fichier(s) · size" only shows the full count once the list has been read
        // on the IO thread; substring matching allows for the size part.
        shown("${names.size} fichier(s)", substring = true)
        return names
    }

    @Test
    fun dataUrlDownloadIsSavedThenListedNewestFirst() {
        launch()
        store.openTab(activity, "ex.org")
        val text = save("Bonjour".toByteArray())
        Thread.sleep(1100)   // date_modified is in seconds
        // This save comes more than a second after the first, so its seconds-based date is newer
        // and it should sort first.
        val image = save(byteArrayOf(1, 2, 3, 4, 5), "image/png")
        store.activeTab = null
        compose.onNodeWithText("Téléchargements").performClick()
        // The header sums the sizes: 7 bytes of "Bonjour" plus the 5 image bytes give 12 B.
        shown("2 fichier(s) · 12 B")
        // Waiting for the 7 B row makes sure both rows are composed before they are read below.
        shown("7 B · ", substring = true)
        // Rows are found by their " B · " size detail, and the first text of each node is expected
        // to be the file name, newest (the image) first.
        val rows = compose.onAllNodesWithText(" B · ", substring = true).fetchSemanticsNodes()
        assertEquals(listOf(image, text), rows.map { it.config[SemanticsProperties.Text][0].text })
    }

    @Test
    fun renameKeepsTheExtension() {
        openWith("Bonjour")
        compose.onNodeWithContentDescription("Options").performClick()
        compose.onNodeWithText("Renommer").performClick()
        // The replacement has surrounding spaces and no extension; the expected "notes.txt" shows
        // the name is trimmed and .txt is kept.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(" notes ")
        // Only a clickable node labelled "Renommer" is matched, so non-clickable text with the
        // same label does not make the match ambiguous.
        compose.onNode(hasText("Renommer") and hasClickAction()).performClick()
        shown("notes.txt")
    }

    @Test
    fun deleteAndDeleteAllEmptyTheList() {
        openWith("un", "deux", "trois")
        // Deleting one of the three rows should bring the header count from 3 to 2.
        compose.onAllNodesWithContentDescription("Options")[0].performClick()
        compose.onNodeWithText("Supprimer").performClick()
        shown("2 fichier(s)", substring = true)
        // "Tout supprimer" is both the icon's description and the confirm button's text; the
        // second click confirms.
        compose.onNodeWithContentDescription("Tout supprimer").performClick()
        compose.onNode(hasText("Tout supprimer") and hasClickAction()).performClick()
        shown("Aucun téléchargement")
    }

    @Test
    fun twoSelectedFilesAreCopiedToAFolder() {
        val names = openWith("un", "deux", "trois")
        // A long press starts selection on the first file, and a plain click then adds the third,
        // giving two selected.
        compose.onNodeWithText(names[0]).performTouchInput { longClick() }
        compose.onNodeWithText(names[2]).performClick()
        shown("2 sélectionné(s)")
        compose.onNodeWithContentDescription("Copier vers un dossier").performClick()
        // The shadow hands back the last activity started for a result, which must be the
        // OPEN_DOCUMENT_TREE picker.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        // Answering with DocumentsStub's tree URI makes the copies land in the stub's plain
        // folder.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(DocumentsStub.TREE_URI))
        // The test's unconfined dispatcher resumes the screen's copy on the IO thread: wait for its last step.
        until { compose.onAllNodesWithContentDescription("Copier vers un dossier").fetchSemanticsNodes().isEmpty() }
        // The notice reports the two copied files.
        assertEquals("2 fichiers copiés dans le dossier choisi", store.notice)
        // The folder's files are read back by name; exactly two entries means the unselected
        // "deux" was not copied.
        val copies = HostStubs.documents.folder.listFiles()!!.associate { it.name to it.readText() }
        assertEquals(mapOf(names[0] to "un", names[2] to "trois"), copies)
    }

    @Test
    fun linkDownloadIsEnqueuedWithCookieOnlyOutsidePrivateTabs() {
        launch()
        val url = "https://ex.org/f/doc.pdf"
        // The cookie is set before any tab exists, so both tabs see the same cookie store.
        CookieManager.getInstance().setCookie(url, "sid=42")
        store.openTab(activity, "ex.org")
        store.openTab(activity, "ex.org", isPrivate = true)
        // Each tab, normal first and then private, gets the same download start with a null
        // content disposition and a length of 10.
        store.tabs.forEach { shadowOf(it.webView).downloadListener.onDownloadStart(url, "Agent/1", null, "application/pdf", 10) }
        val dm = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // One request is expected per tab.
        assertEquals(2, dm.requestCount)
        val destination = shadowOf(dm.getRequest(0)).destination.path!!
        // The file goes under the public Downloads folder in Downloads.FOLDER, named from the last
        // path segment of the URL.
        assertTrue(destination, destination.endsWith("/${Environment.DIRECTORY_DOWNLOADS}/${Downloads.FOLDER}/doc.pdf"))
        val ua = "User-Agent" to "Agent/1"
        // Requests 0 and 1 follow enqueue order, and header pairs become Kotlin pairs so the lists
        // compare by value.
        val headers = (0L..1L).map { id -> shadowOf(dm.getRequest(id)).requestHeaders.map { it.first to it.second } }
        assertEquals(listOf(listOf(ua, "Cookie" to "sid=42"), listOf(ua)), headers)   // normal tab, private tab
    }

    @Test
    fun enqueueNamesVideos() {
        // name() returns what Downloads.enqueue gives back, which is compared here as the chosen
        // file name.
        fun name(url: String, mime: String) = Downloads.enqueue(app, url, null, null, mime, false)
        // A URL without an extension gets .mp4 even for an unknown video subtype.
        assertEquals("clip.mp4", name("https://ex.org/v/clip", "video/x-inconnu"))
        // ".download" is not kept as the extension, so .mp4 is appended after it.
        assertEquals("clip.download.mp4", name("https://ex.org/v/clip.download", "video/mp4"))
        // An extension that already matches the type is not doubled.
        assertEquals("clip.webm", name("https://ex.org/v/clip.webm", "video/webm"))
    }

    @Test
    fun saveDataUrlFallsBackOrFails() = runBlocking {
        // With no MIME type in the URL, the file is named with .bin and listed as
        // application/octet-stream.
        val bin = Downloads.saveDataUrl(app, "data:;base64,SGk=")!!
        assertTrue(bin, bin.endsWith(".bin"))
        assertEquals("application/octet-stream", Downloads.list(app).single().mime)
        // Undecodable: nothing is saved.
        assertNull(Downloads.saveDataUrl(app, "data:text/plain;base64,A"))
        // The count stays at 1, so the failed call left no file behind.
        assertEquals(1, Downloads.list(app).size)
    }
}
