package com.garsanix.dzbrowser.data

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garsanix.dzbrowser.browser.BrowserTab
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * L'état de l'application, un seul par processus (voir DzApp). Tout est de l'état Compose, pour
 * que les écrans le suivent ; réglages, historique, favoris et totaux sont enregistrés dans les
 * SharedPreferences et relus à la création.
 */
class BrowserStore(context: Context) {

    private val prefs = context.getSharedPreferences("dzbrowser", Context.MODE_PRIVATE)

    /** Vit avec le processus, sur le thread principal. */
    val scope = MainScope()

    val tabs = mutableStateListOf<BrowserTab>()
    /** L'onglet affiché par le navigateur ; null affiche les écrans principaux. */
    var activeTab by mutableStateOf<BrowserTab?>(null)
    /** 0 accueil, 1 onglets, 2 bibliothèque, 3 réglages. */
    var selectedMainTab by mutableIntStateOf(0)
    var showDownloads by mutableStateOf(false)
    var sharedLink by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
        private set
    private var noticeJob: Job? = null

    // Réglages de blocage : chaque changement est enregistré et repris par tous les onglets.
    var blockAds by Setting("blockAds", true, applies = true)
    var blockTrackers by Setting("blockTrackers", true, applies = true)
    var dataSaver by Setting("dataSaver", false, applies = true)
    var blockPopups by Setting("blockPopups", true, applies = true)
    var blockAutoplay by Setting("blockAutoplay", false, applies = true)
    var appLock by Setting("appLock", false, applies = false)
    var lockHistory by Setting("lockHistory", false, applies = false)

    private var themeState by mutableStateOf(readEnum("appTheme", AppTheme.SYSTEM))
    var appTheme: AppTheme
        get() = themeState
        set(value) { themeState = value; prefs.edit().putString("appTheme", value.name).apply() }

    private var engineState by mutableStateOf(readEnum("searchEngine", SearchEngine.DUCKDUCKGO))
    var searchEngine: SearchEngine
        get() = engineState
        set(value) { engineState = value; prefs.edit().putString("searchEngine", value.name).apply() }

    /** Verrouillée au démarrage si le verrou est actif ; MainActivity la reverrouille à l'arrêt. */
    var isLocked by mutableStateOf(appLock)

    /** Totaux enregistrés des publicités et traqueurs bloqués (écran d'accueil). */
    var adsBlocked by mutableIntStateOf(prefs.getInt("adsBlocked", 0))
        private set
    var trackersBlocked by mutableIntStateOf(prefs.getInt("trackersBlocked", 0))
        private set

    /** Historique, du plus récent au plus ancien. */
    val history = mutableStateListOf<HistoryEntry>().apply {
        addAll(readList("history") { HistoryEntry(it.getString("title"), it.getString("url"), it.getLong("date")) })
    }
    val bookmarks = mutableStateListOf<Bookmark>().apply {
        addAll(readList("bookmarks") { Bookmark(it.getString("title"), it.getString("url")) })
    }

    private var systemIsDark = false

    /**
     * La règle d'adresse, aussi celle de la barre d'adresse : un texte avec un schéma se charge
     * tel quel, un texte sans espace avec un point reçoit https://, le reste est une recherche.
     */
    fun addressFor(input: String): String {
        val text = input.trim()
        return when {
            SCHEME.containsMatchIn(text) -> text
            ' ' !in text && '.' in text -> "https://$text"
            else -> searchEngine.url(text)
        }
    }

    fun openTab(activity: Activity, input: String, isPrivate: Boolean = false) =
        open(BrowserTab(activity, this, isPrivate), input)

    /** « Télécharger » d'un lien partagé : la boucle de l'onglet télécharge les vidéos de la page. */
    fun downloadShared(activity: Activity, link: String) =
        open(BrowserTab(activity, this, false).apply { autoDownload = true }, link)

    private fun open(tab: BrowserTab, input: String) {
        adoptPopup(tab)
        tab.load(addressFor(input))
    }

    /** Ajoute l'onglet ouvert par une page ; c'est la page d'origine qui le charge. */
    fun adoptPopup(child: BrowserTab) {
        tabs.add(child)
        activeTab = child
    }

    fun closeTab(tab: BrowserTab) {
        tabs.remove(tab)
        tab.destroy()
        if (activeTab == tab) activeTab = null
    }

    /** Affiche la bulle quelques secondes ; une bulle plus récente remplace la précédente. */
    fun showNotice(text: String) {
        noticeJob?.cancel()
        notice = text
        noticeJob = scope.launch {
            delay(3000)
            notice = null
        }
    }

    fun recordShield(ads: Int, trackers: Int) {
        adsBlocked += ads
        trackersBlocked += trackers
        prefs.edit().putInt("adsBlocked", adsBlocked).putInt("trackersBlocked", trackersBlocked).apply()
    }

    /** Une visite de la même URL dans la même minute remplace l'entrée (même ligne affichée). */
    fun addHistory(title: String, url: String) {
        val now = System.currentTimeMillis()
        history.removeAll { it.url == url && it.date / 60_000 == now / 60_000 }
        history.add(0, HistoryEntry(title, url, now))
        saveHistory()
    }

    fun removeHistory(entry: HistoryEntry) {
        history.remove(entry)
        saveHistory()
    }

    /** Retire les entrées datées de `since` ou après ; sans argument, tout l'historique. */
    fun clearHistory(since: Long = 0) {
        history.removeAll { it.date >= since }
        saveHistory()
    }

    fun addBookmark(title: String, url: String) {
        if (bookmarks.any { it.url == url }) return
        bookmarks.add(0, Bookmark(title, url))
        saveBookmarks()
    }

    fun removeBookmark(b: Bookmark) {
        bookmarks.remove(b)
        saveBookmarks()
    }

    fun setSystemIsDark(dark: Boolean) {
        systemIsDark = dark
    }

    /** Même règle que DzTheme : sombre, ou système quand le système est sombre. */
    fun isNightModeActive() = appTheme == AppTheme.DARK || (appTheme == AppTheme.SYSTEM && systemIsDark)

    fun applyNightMode() {
        val enabled = isNightModeActive()
        tabs.forEach { it.applyNightMode(enabled) }
    }

    private fun saveHistory() = saveList("history", history) {
        JSONObject().put("title", it.title).put("url", it.url).put("date", it.date)
    }

    private fun saveBookmarks() = saveList("bookmarks", bookmarks) {
        JSONObject().put("title", it.title).put("url", it.url)
    }

    private fun <T> saveList(key: String, items: List<T>, write: (T) -> JSONObject) =
        prefs.edit().putString(key, JSONArray(items.map(write)).toString()).apply()

    private fun <T> readList(key: String, read: (JSONObject) -> T): List<T> {
        val arr = JSONArray(prefs.getString(key, null) ?: return emptyList())
        return List(arr.length()) { read(arr.getJSONObject(it)) }
    }

    private inline fun <reified E : Enum<E>> readEnum(key: String, default: E): E =
        enumValues<E>().firstOrNull { it.name == prefs.getString(key, null) } ?: default

    /** Un réglage booléen enregistré ; `applies` le fait reprendre par chaque onglet ouvert. */
    private inner class Setting(private val key: String, default: Boolean, private val applies: Boolean) :
        ReadWriteProperty<Any?, Boolean> {
        private var state by mutableStateOf(prefs.getBoolean(key, default))

        override fun getValue(thisRef: Any?, property: KProperty<*>) = state

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
            state = value
            prefs.edit().putBoolean(key, value).apply()
            if (applies) tabs.forEach { it.applySettings() }
        }
    }

    private companion object {
        val SCHEME = Regex("^[a-zA-Z][a-zA-Z0-9+-]*:\\S")
    }
}
