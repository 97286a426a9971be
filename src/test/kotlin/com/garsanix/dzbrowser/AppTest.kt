package com.garsanix.dzbrowser

import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garsanix.dzbrowser.browser.BrowserTab
import com.garsanix.dzbrowser.data.BrowserStore
import com.garsanix.dzbrowser.stubs.FileChooserStub
import com.garsanix.dzbrowser.stubs.HostStubs
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Shared setup: the host stand-ins registered, then MainActivity started as Android starts it. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h760dp-mdpi", shadows = [FileChooserStub::class])
abstract class AppTest {

    /**
     * Outside the compose rule: runs what is still queued on the main looper after the test and the
     * compose rule's teardown, before Robolectric empties the queue. A dropped AndroidUiDispatcher
     * post leaves Compose's snapshot notifications stalled for every later test of the JVM.
     */
    @get:Rule(order = 0)
    val drain = object : ExternalResource() {
        override fun after() = shadowOf(Looper.getMainLooper()).idle()
    }

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    lateinit var activity: MainActivity

    val app get() = RuntimeEnvironment.getApplication() as DzApp
    val store: BrowserStore get() = app.store

    @Before
    fun registerStubs() = HostStubs.register()

    /** Starts MainActivity with [intent] (action and extras), as the launcher or another app would. */
    fun launch(intent: Intent = Intent()): MainActivity {
        ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java))
            .onActivity { activity = it }
        compose.waitForIdle()
        return activity
    }

    /** Runs the main thread's queue (coroutines of store.scope, posted work) for [millis]. */
    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        compose.waitForIdle()
    }

    fun loadedUrl(tab: BrowserTab): String? = shadowOf(tab.webView).lastLoadedUrl

    val BrowserTab.client get() = shadowOf(webView).webViewClient
    val BrowserTab.chrome get() = shadowOf(webView).webChromeClient

    /** Answers the tab's last script, its video scan, as a WebView does: the JSON text in quotes. */
    fun scanFinds(tab: BrowserTab, vararg urls: String) {
        shadowOf(tab.webView).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(JSONArray(urls.toList()).toString()))
        idle()
    }

    fun enqueued() = shadowOf(activity.getSystemService(DownloadManager::class.java)).requestCount
}
