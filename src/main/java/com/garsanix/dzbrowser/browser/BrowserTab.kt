package com.garsanix.dzbrowser.browser

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.garsanix.dzbrowser.MainActivity
import com.garsanix.dzbrowser.data.BrowserStore
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONTokener

/**
 * Un onglet du navigateur : sa WebView et tout son état observable (URL, titre,
 * progression, historique, mode bureau…). Les réglages de blocage sont copiés depuis
 * [BrowserStore] et rafraîchis par [applySettings].
 */
class BrowserTab(
    private val activity: Activity,
    private val store: BrowserStore,
    val isPrivate: Boolean
) {
    val id: String = UUID.randomUUID().toString()

    /**
     * webView is Compose state because onRenderProcessGone swaps in a new instance.
     */
    var webView by mutableStateOf(createWebView())
        private set

    var url by mutableStateOf("")
    var title by mutableStateOf("")
    var progress by mutableIntStateOf(0)
    var isLoading by mutableStateOf(false)
    var canGoBack by mutableStateOf(false)
    var canGoForward by mutableStateOf(false)
    var desktopMode by mutableStateOf(false)
        private set

    /** Message d'erreur à afficher si le chargement a échoué (null = pas d'erreur). */
    var errorMessage by mutableStateOf<String?>(null)
    /** Aperçu de la page (capture de la WebView). */
    var thumbnail by mutableStateOf<ImageBitmap?>(null)
    /** Nombre d'éléments bloqués ou économisés sur la page en cours. */
    var blockedOnPage by mutableIntStateOf(0)
    /** Cible touchée par un appui long (lien / image). */
    var longPress by mutableStateOf<LongPressTarget?>(null)
    /** Vue en plein écran (vidéo) actuellement affichée, le cas échéant. */
    var fullscreenView by mutableStateOf<View?>(null)
        private set
    /** Compteur de recherche dans la page ("3/12"). */
    var findMatches by mutableStateOf("")

    private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null
    /** Vidéo détectée sur la page, proposée en téléchargement. */
    var detectedVideo by mutableStateOf<String?>(null)
    /** Active la détection/téléchargement automatique des extraits vidéo. */
    var autoDownload = false
    /** Vidéos déjà lancées dans le téléchargement automatique (évite les doublons). */
    private val downloadedUrls = LinkedHashSet<String>()
    private var autoDownloadActive = false

    /**
     * A blank title falls back to the url, then to "Nouvel onglet".
     */
    val displayTitle: String
        get() = title.ifBlank { url.ifBlank { "Nouvel onglet" } }

    // Compteurs (incrémentés sur les threads du réseau) vidés sur le thread UI.
    private val pendingAds = AtomicInteger()
    private val pendingTrackers = AtomicInteger()

    // Réglages lus à chaque requête ; rafraîchis par applySettings().
    @Volatile private var blockAds = store.blockAds
    @Volatile private var blockTrackers = store.blockTrackers
    @Volatile private var dataSaver = store.dataSaver

    fun load(target: String) {
        errorMessage = null
        url = target
        webView.loadUrl(target)
    }

    fun reload() {
        errorMessage = null
        webView.reload()
    }

    fun goBack() {
        if (webView.canGoBack()) webView.goBack()
    }

    fun goForward() {
        if (webView.canGoForward()) webView.goForward()
    }

    fun stop() = webView.stopLoading()

    fun toggleDesktopMode() {
        desktopMode = !desktopMode
        // `null` restaure l'agent par défaut de la WebView.
        webView.settings.userAgentString = if (desktopMode) DESKTOP_UA else null
        webView.reload()
    }

    /** Relit tous les réglages depuis le store (après modification dans le panneau). */
    fun applySettings() {
        blockAds = store.blockAds
        blockTrackers = store.blockTrackers
        dataSaver = store.dataSaver
        // These mirror the matching lines in createWebView. Settings read only there are not
        // refreshed by this method.
        webView.settings.javaScriptCanOpenWindowsAutomatically = !store.blockPopups
        webView.settings.loadsImagesAutomatically = !store.dataSaver
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, !store.blockTrackers)
    }

    /** Active ou désactive le mode nuit sur la page affichée. */
    fun applyNightMode(enabled: Boolean) {
        webView.evaluateJavascript(if (enabled) NIGHT_JS else NIGHT_OFF_JS, null)
    }

    /**
     * Cherche les URL des vidéos de la page (balises video, og:video, attributs data,
     * données Next.js, liens CDN) et rend la liste ; vide en cas d'échec.
     */
    fun findVideos(onResult: (List<String>) -> Unit) {
        webView.evaluateJavascript(FIND_VIDEOS) { raw ->
            val list = runCatching {
                // La valeur revient au format JSON (une chaîne contenant du JSON).
                val str = if (raw.startsWith("\"") && raw.endsWith("\"")) {
                    JSONTokener(raw).nextValue().toString()
                } else raw
                val arr = JSONArray(str)
                List(arr.length()) { arr.getString(it) }
            }.getOrDefault(emptyList())
            onResult(list)
        }
    }

    /** Télécharge la première vidéo de la page ; signale son absence sauf si silentIfMissing. */
    fun downloadPageVideo(silentIfMissing: Boolean = false) {
        findVideos { sources ->
            // Les blob: ne se téléchargent pas en direct.
            val src = sources.firstOrNull { !it.startsWith("blob:") }
            if (src == null) {
                if (!silentIfMissing) store.showNotice("Aucune vidéo trouvée sur cette page")
            } else {
                startDownload(src)
            }
        }
    }

    /** Boucle de détection des vidéos de la page et téléchargement automatique (évite les doublons). */
    private fun tryAutoDownload(attempt: Int = 0) {
        findVideos { sources ->
            val toDownload = sources.filter { !it.isBlank() && !it.startsWith("blob:") && !downloadedUrls.contains(it) }
            if (autoDownload && toDownload.isNotEmpty()) {
                toDownload.forEach { src ->
                    downloadedUrls.add(src)
                    startDownload(src, silent = true)
                }
                store.showNotice("${toDownload.size} partie(s) de la storie ajoutée(s)")
            }
            
            // Si l'auto-DL est activé, on insiste plus longtemps (voir boucle) pour ne rien manquer.
            if (autoDownload) {
                // Once auto-download is running, the loop continues while new sources keep
                // appearing or fewer than 30 empty scans have passed. Each new find resets the
                // count, so about 30 × 2.5 s = 75 s with nothing new ends it. Calls from
                // onPageFinished and doUpdateVisitedHistory each start their own chain, and
                // downloadedUrls keeps those chains from fetching the same URL twice.
                if (!autoDownloadActive || toDownload.isNotEmpty() || attempt < 30) {
                    autoDownloadActive = true
                    // Si on a trouvé du nouveau, on remet le compteur à zéro pour continuer à scanner.
                    val nextAttempt = if (toDownload.isNotEmpty()) 0 else attempt + 1
                    webView.postDelayed({ tryAutoDownload(nextAttempt) }, 2500)
                }
            } else if (sources.isEmpty() && attempt < 15) {
                // Reprendre la boucle 2s si jamais c'était un chargement trop rapide.
                webView.postDelayed({ tryAutoDownload(attempt + 1) }, 2000)
            } else if (sources.isNotEmpty()) {
                // Auto-DL désactivé : on propose la première vidéo pas encore téléchargée.
                val first = sources.firstOrNull { !it.startsWith("blob:") && !downloadedUrls.contains(it) }
                // Only assigned when the value changes, so rescans that find the same video do not
                // rewrite the state.
                if (first != null && first != detectedVideo) {
                    detectedVideo = first
                }
            }
        }
    }

    /** Recherche `query` dans la page (texte vide = efface la recherche). */
    fun find(query: String) {
        if (query.isEmpty()) {
            webView.clearMatches()
            findMatches = ""
        } else {
            webView.findAllAsync(query)
        }
    }

    fun findNext(forward: Boolean) = webView.findNext(forward)

    fun endFind() {
        webView.clearMatches()
        findMatches = ""
    }

    /** Quitte le plein écran vidéo. */
    fun exitFullscreen() {
        // The WebView is told the custom view is hidden before the references are dropped.
        // Otherwise the page would stay in its fullscreen state.
        fullscreenCallback?.onCustomViewHidden()
        fullscreenCallback = null
        fullscreenView = null
    }

    /** Capture un aperçu réduit de la page. */
    fun captureThumbnail() {
        val view = webView
        // Before layout the size is zero, and createBitmap would throw for a zero dimension.
        if (view.width <= 0 || view.height <= 0) return
        runCatching {
            val scale = 0.35f
            // Height is capped at 1.6 × width. For example, a 1080×2000 view gives h = 1728, and
            // the bitmap is 378×604. RGB_565 uses 2 bytes per pixel and has no alpha.
            val h = minOf(view.height, (view.width * 1.6f).toInt())
            val bmp = Bitmap.createBitmap(
                (view.width * scale).toInt(),
                (h * scale).toInt(),
                Bitmap.Config.RGB_565
            )
            val canvas = Canvas(bmp)
            canvas.scale(scale, scale)
            view.draw(canvas)
            thumbnail = bmp.asImageBitmap()
        }
    }

    /** Détache la WebView et libère ses ressources (fermeture de l'onglet). */
    fun destroy() {
        // Fullscreen is left first, so the page's callback is answered before the WebView is
        // destroyed.
        exitFullscreen()
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.stopLoading()
        webView.destroy()
    }

    // --- Construction de la WebView ------------------------------------------------

    private fun createWebView(): WebView {
        val wv = WebView(activity)
        wv.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        wv.settings.apply {
            javaScriptEnabled = true                 // requis pour les sites courants
            domStorageEnabled = true                 // sessions / préférences
            setSupportMultipleWindows(true)          // ouvre les liens target=_blank
            javaScriptCanOpenWindowsAutomatically = !store.blockPopups
            mediaPlaybackRequiresUserGesture = store.blockAutoplay
            loadsImagesAutomatically = !store.dataSaver
            builtInZoomControls = true
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            if (isPrivate) {
                // Private tabs bypass the HTTP cache for every load.
                cacheMode = WebSettings.LOAD_NO_CACHE
            }
        }
        CookieManager.getInstance().setAcceptCookie(true)
        // Les cookies tiers servent au pistage ; on les coupe si le blocage est actif.
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, !store.blockTrackers)

        wv.webViewClient = Client()
        wv.webChromeClient = Chrome()
        wv.setFindListener { active, matches, done ->
            if (done) findMatches = if (matches == 0) "0/0" else "${active + 1}/$matches"
        }
        // Téléchargements lancés par la page.
        wv.setDownloadListener { dlUrl, userAgent, contentDisposition, mimeType, _ ->
            startDownload(dlUrl, userAgent, contentDisposition, mimeType)
        }
        // Appui long sur un lien / une image → cible pour le menu contextuel.
        wv.setOnLongClickListener { handleLongPress() }
        return wv
    }

    /**
     * Lance un téléchargement. Les `data:` (pages enregistrées, images) sont écrits
     * directement ; les `blob:` ne sont pas pris en charge ; le reste passe par [Downloads.enqueue].
     */
    fun startDownload(
        dlUrl: String,
        userAgent: String? = null,
        contentDisposition: String? = null,
        mimeType: String? = null,
        silent: Boolean = false
    ) {
        when {
            // data: URLs are decoded and written in store.scope, not on the calling thread.
            dlUrl.startsWith("data:") -> store.scope.launch {
                val name = Downloads.saveDataUrl(activity, dlUrl)
                if (!silent) store.showNotice(if (name != null) "Enregistré : $name" else "Impossible d'enregistrer ce fichier")
            }
            dlUrl.startsWith("blob:") -> {
                if (!silent) store.showNotice("Ce type de téléchargement n'est pas pris en charge")
            }
            else -> runCatching {
                val name = Downloads.enqueue(
                    activity, dlUrl,
                    userAgent = userAgent ?: webView.settings.userAgentString,
                    contentDisposition = contentDisposition,
                    mimeType = mimeType,
                    isPrivate = isPrivate
                )
                if (!silent) store.showNotice("Téléchargement : $name")
            }.onFailure {
                if (!silent) store.showNotice("Le téléchargement a échoué")
            }
        }
    }

    /** Convertit l'élément sous le doigt en [LongPressTarget] pour le menu. */
    private fun handleLongPress(): Boolean {
        val hit = webView.hitTestResult
        when (hit.type) {
            WebView.HitTestResult.IMAGE_TYPE ->
                longPress = LongPressTarget(null, hit.extra)
            WebView.HitTestResult.SRC_ANCHOR_TYPE ->
                longPress = LongPressTarget(hit.extra, null)
            WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
                val image = hit.extra
                // requestFocusNodeHref delivers the link asynchronously, in the message bundle
                // under "url". The image URL is read from hit.extra beforehand.
                val handler = Handler(Looper.getMainLooper()) { msg ->
                    longPress = LongPressTarget(msg.data.getString("url"), image)
                    true
                }
                webView.requestFocusNodeHref(handler.obtainMessage())
            }
            else -> return false
        }
        // Returning true consumes the long press so no other long-click handling runs.
        return true
    }

    private fun flushShield() {
        // getAndSet(0) takes the count and resets it in one step, so increments arriving from
        // network threads are not lost between the read and the reset.
        val ads = pendingAds.getAndSet(0)
        val track = pendingTrackers.getAndSet(0)
        store.recordShield(ads, track)
    }

    // --- Pont vers les applications externes --------------------------------------

    private fun openExternal(uri: Uri): Boolean {
        val intent = if (uri.scheme == "intent") {
            // Liens intent: ; s'ils sont illisibles, on bloque sans rien ouvrir.
            runCatching { Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME) }.getOrNull()
                ?: return true
        } else {
            Intent(Intent.ACTION_VIEW, uri)
        }
        // With BROWSABLE added and component and selector cleared, a parsed intent: link can only
        // reach activities that accept browsable links, never one class named inside the link.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        try {
            activity.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // intent: links may carry browser_fallback_url. When no app handles the link, that
            // page is loaded in this tab instead, if it is an http(s) address.
            val fallback = intent.getStringExtra("browser_fallback_url")
            if (fallback != null && URLUtil.isNetworkUrl(fallback)) webView.loadUrl(fallback)
            else store.showNotice("Aucune application pour ouvrir ce lien")
        }
        // This always returns true, so the WebView never loads a scheme it routed outside.
        return true
    }

    // --- Clients WebView -----------------------------------------------------------

    /** Client WebView : navigation, blocage des ressources, erreurs. */
    private inner class Client : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return when (request.url.scheme?.lowercase()) {
                // These schemes, and a missing scheme, stay in the WebView by returning false.
                // Every other scheme is handed to openExternal.
                null, "http", "https", "about", "data", "blob", "file", "javascript" -> false
                else -> openExternal(request.url)   // tel:, mailto:, intent:, market:…
            }
        }

        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            // This runs off the UI thread. Null lets the request proceed. DATA blocks still return
            // an empty response but are not counted as ads or trackers.
            return when (AdBlocker.check(request, blockAds, blockTrackers, dataSaver)) {
                AdBlocker.Kind.AD -> {
                    pendingAds.incrementAndGet()
                    AdBlocker.emptyResponse()
                }
                AdBlocker.Kind.TRACKER -> {
                    pendingTrackers.incrementAndGet()
                    AdBlocker.emptyResponse()
                }
                AdBlocker.Kind.DATA -> AdBlocker.emptyResponse()
                null -> null
            }
        }

        override fun onPageStarted(view: WebView, pageUrl: String, favicon: Bitmap?) {
            // Both hosts are read before url is overwritten below. Reversing this order would
            // always compare the new host with itself.
            val oldHost = runCatching { Uri.parse(url).host }.getOrNull()
            val newHost = runCatching { Uri.parse(pageUrl).host }.getOrNull()
            
            url = pageUrl
            isLoading = true
            errorMessage = null
            blockedOnPage = 0
            canGoBack = view.canGoBack()
            canGoForward = view.canGoForward()
            detectedVideo = null   // chaque nouvelle page repart d'une détection vierge
            
            // Si on change de domaine (ex: navigation manuelle sur un autre site), on vide l'historique des DL.
            if (oldHost != null && newHost != null && oldHost != newHost) {
                downloadedUrls.clear()
            }
        }

        /**
         * Night mode is applied here and again in onPageFinished. The style id check in NIGHT_JS
         * makes the second call a no-op.
         */
        override fun onPageCommitVisible(view: WebView, pageUrl: String) {
            // Le contenu s'affiche : on applique le mode nuit immédiatement (évite le flash clair).
            if (store.isNightModeActive()) view.evaluateJavascript(NIGHT_JS, null)
        }

        override fun onPageFinished(view: WebView, pageUrl: String) {
            isLoading = false
            url = pageUrl
            title = view.title ?: ""
            canGoBack = view.canGoBack()
            canGoForward = view.canGoForward()
            if (blockAds) view.evaluateJavascript(COSMETIC_JS, null)
            // Fait croire à la page qu'elle reste visible au premier plan.
            view.evaluateJavascript(VIS_JS, null)
            if (store.isNightModeActive()) view.evaluateJavascript(NIGHT_JS, null)
            // Private tabs and non-http(s) pages are never written to history.
            if (!isPrivate && (pageUrl.startsWith("http://") || pageUrl.startsWith("https://"))) {
                store.addHistory(title, pageUrl)
            }
            // This must run before flushShield. Flushing resets both counters to zero, so reading
            // them afterwards would add nothing.
            blockedOnPage += pendingAds.get() + pendingTrackers.get()
            flushShield()
            // The capture runs 400 ms after the page finishes, not in this callback.
            view.postDelayed({ captureThumbnail() }, 400)
            tryAutoDownload()
        }

        override fun doUpdateVisitedHistory(view: WebView, pageUrl: String, isReload: Boolean) {
            url = pageUrl
            canGoBack = view.canGoBack()
            canGoForward = view.canGoForward()
            tryAutoDownload()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame) {
                errorMessage = when (error.errorCode) {
                    WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT ->
                        "Impossible de joindre le site. Vérifiez votre connexion."
                    WebViewClient.ERROR_TIMEOUT ->
                        "Le site met trop de temps à répondre."
                    else -> "La page n'a pas pu être chargée (${error.description})."
                }
                isLoading = false
            }
        }

        @SuppressLint("WebViewClientOnReceivedSslError")
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // The load is always cancelled, and the error is shown in place of the page.
            handler.cancel()   // ne jamais contourner un certificat invalide
            errorMessage = "Connexion non sécurisée : le certificat de ce site n'est pas valide."
            isLoading = false
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // Le processus de rendu a planté (ou a été tué) : ne pas tuer l'app.
            val last = url
            (view.parent as? ViewGroup)?.removeView(view)
            view.destroy()
            webView = createWebView()
            // An empty url means nothing had loaded yet, so the fresh WebView stays blank.
            if (last.isNotEmpty()) webView.loadUrl(last)
            return true
        }
    }

    /** Client Chrome : progression, titre, fenêtres, plein écran, choix de fichiers. */
    private inner class Chrome : WebChromeClient() {

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            progress = newProgress
        }

        override fun onReceivedTitle(view: WebView, newTitle: String?) {
            title = newTitle.orEmpty()
        }

        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean {
            // Les fenêtres sans interaction de l'utilisateur sont comptées comme des pubs.
            if (store.blockPopups && !isUserGesture) {
                pendingAds.incrementAndGet()
                return false
            }
            val child = BrowserTab(activity, store, isPrivate)
            // The child's WebView must be set on the transport before sendToTarget, which hands it
            // to the opener page.
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = child.webView
            resultMsg.sendToTarget()
            store.adoptPopup(child)
            return true
        }

        override fun onCloseWindow(window: WebView) {
            store.closeTab(this@BrowserTab)
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // Only one fullscreen view at a time. A second request is dismissed at once through
            // its own callback.
            if (fullscreenView != null) { callback.onCustomViewHidden(); return }
            fullscreenView = view
            fullscreenCallback = callback
        }

        override fun onHideCustomView() {
            fullscreenView = null
            fullscreenCallback = null
        }

        // Champs <input type="file"> (téléversement de formulaires modernes).
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            val main = activity as? MainActivity ?: return false
            return main.launchFileChooser(fileChooserParams.createIntent(), filePathCallback)
        }
    }

    companion object {
        const val DESKTOP_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/129.0.0.0 Safari/537.36"

        // Inverse les couleurs de la page (mode nuit) en rétablissant celles des médias.
        private const val NIGHT_JS = """
        (function(){
          var id='dz-night-mode';
          function apply(){
            if (document.getElementById(id)) return;
            var root = document.head || document.documentElement;
            if (!root) { document.addEventListener('DOMContentLoaded', apply, {once:true}); return; }
            var s = document.createElement('style'); s.id = id;
            s.textContent = 'html{filter:invert(1) hue-rotate(180deg)!important;background:#fff!important;}' +
              'img,video,picture,canvas,iframe,embed,object,svg image,[style*="background-image"]{filter:invert(1) hue-rotate(180deg)!important;}';
            root.appendChild(s);
          }
          apply();
        })();
    """

        /**
         * This removes the style by the same id NIGHT_JS gave it. If night mode was never applied,
         * it does nothing.
         */
        private const val NIGHT_OFF_JS =
            "(function(){var s=document.getElementById('dz-night-mode'); if(s) s.remove();})();"

        // Rassemble les URL de vidéos de la page et les rend sous forme de tableau JSON.
        private const val FIND_VIDEOS = """
            (function(){
              var urls = [];
              function add(s) {
                if (!s || typeof s !== 'string') return;
                s = s.replace(/\\/g, ''); // Unescape
                if ((s.indexOf('http') === 0 || s.indexOf('//') === 0) && urls.indexOf(s) === -1) {
                  if (s.indexOf('//') === 0) s = window.location.protocol + s;
                  urls.push(s);
                }
              }
              // Éléments standards
              document.querySelectorAll('video').forEach(v => {
                add(v.currentSrc || v.src);
                v.querySelectorAll('source').forEach(s => add(s.src));
              });
              document.querySelectorAll('meta[property^="og:video"]').forEach(m => add(m.content));
              
              // Snapchat spécifique : attributs data
              document.querySelectorAll('[data-video-src]').forEach(el => add(el.getAttribute('data-video-src')));
              
              // Snapchat/Next.js Data : contient souvent tous les liens de la storie
              var nextData = document.getElementById('__NEXT_DATA__');
              if (nextData) {
                var matches = nextData.innerHTML.match(/https?:\/\/[^"']+\.(mp4|m3u8|mov|webm)[^"']*/g);
                if (matches) matches.forEach(add);
              }
              
              // Fallback : recherche brute de liens CDN Snapchat dans toute la page
              var bodyMatches = document.body.innerHTML.match(/https:\/\/cf-st\.sc-cdn\.net\/[^"']+\.mp4[^"']*/g);
              if (bodyMatches) bodyMatches.forEach(add);

              return JSON.stringify(urls);
            })();
        """

        /**
         * Capture-phase listeners stop visibilitychange, pagehide and blur before page handlers
         * see them. The defineProperty calls are wrapped in try because a page may have already
         * locked those properties.
         */
        private const val VIS_JS = """
        (function(){
          try{
            Object.defineProperty(document,'hidden',{get:function(){return false;},configurable:true});
            Object.defineProperty(document,'visibilityState',{get:function(){return 'visible';},configurable:true});
          }catch(e){}
          var stop=function(e){e.stopImmediatePropagation();};
          document.addEventListener('visibilitychange',stop,true);
          window.addEventListener('pagehide',stop,true);
          window.addEventListener('blur',stop,true);
        })();
    """

        // Masque à l'utilisateur les emplacements publicitaires restés vides dans la page.
        private const val COSMETIC_JS = """
        (function(){
          if (document.getElementById('dz-cosmetic')) return;
          var s = document.createElement('style'); s.id = 'dz-cosmetic';
          s.textContent = ".adsbygoogle,[id^='google_ads'],[id^='div-gpt-ad'],.ad-slot,.ad-banner{display:none!important}";
          (document.head || document.documentElement).appendChild(s);
        })();
    """
    }
}
