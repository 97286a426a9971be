package com.garsanix.dzbrowser

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.garsanix.dzbrowser.data.BrowserStore
import com.garsanix.dzbrowser.ui.DzTheme
import com.garsanix.dzbrowser.ui.MainScreen

/** Le point d'entrée. FragmentActivity, car l'invite biométrique en a besoin. */
class MainActivity : FragmentActivity() {

    private lateinit var store: BrowserStore

    /** Rappel du champ <input type="file"> en attente du sélecteur. */
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    private val fileChooser = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // parseResult rend null quand l'utilisateur annule.
        fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(it.resultCode, it.data))
        fileCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = (application as DzApp).store
        setContent { DzTheme(store) { MainScreen(store, this) } }
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onStop() {
        super.onStop()
        store.isLocked = store.appLock
    }

    /** Texte partagé : son premier lien http(s) ouvre le dialogue ; lien ouvert : un nouvel onglet. */
    private fun handleIntent(intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)
                ?.let { LINK.find(it) }
                ?.let { store.sharedLink = it.value }
            Intent.ACTION_VIEW -> intent.data
                ?.takeIf { it.scheme == "http" || it.scheme == "https" }
                ?.let { store.openTab(this, it.toString()) }
        }
    }

    /** Ouvre le sélecteur de fichiers d'une page ; false si aucune application ne le prend. */
    fun launchFileChooser(intent: Intent, callback: ValueCallback<Array<Uri>>): Boolean {
        try {
            fileChooser.launch(intent)
        } catch (_: ActivityNotFoundException) {
            return false
        }
        fileCallback = callback
        return true
    }

    private companion object {
        val LINK = Regex("https?://\\S+")
    }
}
