package com.garsanix.dzbrowser.browser

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

/**
 * Offline content blocking. Everything is synchronous and in-memory.
 *
 * Three independent filters, each enabled by a flag passed to [check]:
 *  - [Kind.AD] / [Kind.TRACKER]: known hostnames of ad networks and
 *    analytics/tracking endpoints. A request to X also matches X's
 *    subdomains, but NOT unrelated domains that merely end with the same
 *    string (e.g. "notdoubleclick.net").
 *  - [Kind.DATA]: Save-data mode — drops sub-resources that aren't the
 *    main frame: images, fonts, media, and image-typed requests per the
 *    Accept header. The main document still loads.
 */
object AdBlocker {

    /**
     * AD and TRACKER come from hostname lists; DATA comes from resource type.
     */
    enum class Kind { AD, TRACKER, DATA }

    /**
     * Entries are lowercase hosts. Subdomains of a listed entry match through the walk in
     * matches().
     */
    private val adDomains = setOf(
        "doubleclick.net", "googlesyndication.com", "pagead2.googlesyndication.com",
        "googleadservices.com", "googletagservices.com", "adservice.google.com",
        "imasdk.googleapis.com", "amazon-adsystem.com", "adnxs.com",
        "criteo.com", "criteo.net", "taboola.com", "outbrain.com",
        "pubmatic.com", "rubiconproject.com", "openx.net", "adsrvr.org",
        "moatads.com", "33across.com", "a-ads.com", "adcash.com", "adform.net",
        "adroll.com", "adsafeprotected.com", "adskeeper.co.uk", "adsterra.com",
        "adtech.de", "advertising.com", "aniview.com", "bidswitch.net",
        "casalemedia.com", "connatix.com", "contextweb.com", "districtm.io",
        "doubleverify.com", "emxdgt.com", "exoclick.com", "gumgum.com",
        "hilltopads.net", "indexww.com", "juicyads.com", "lijit.com",
        "media.net", "mgid.com", "onclickads.net", "popads.net", "popcash.net",
        "primis.tech", "propellerads.com", "revcontent.com", "serving-sys.com",
        "sharethrough.com", "smartadserver.com", "sovrn.com", "spotx.tv",
        "spotxchange.com", "static.ads-twitter.com", "teads.tv",
        "trafficjunky.net", "undertone.com", "unrulymedia.com", "vidoomy.com",
        "yahoo-ads.com", "yieldmo.com", "zedo.com",
    )

    /**
     * Same rules as adDomains; checked only after the ad list.
     */
    private val trackerDomains = setOf(
        "google-analytics.com", "ssl.google-analytics.com", "googletagmanager.com",
        "facebook.net", "connect.facebook.net", "scorecardresearch.com", "hotjar.com",
        "quantserve.com", "mixpanel.com", "segment.io", "api.segment.io",
        "cdn.segment.com", "mc.yandex.ru", "addthis.com", "adjust.com",
        "agkn.com", "amplitude.com", "analytics.twitter.com", "appsflyer.com",
        "ati-host.net", "bat.bing.com", "bluekai.com", "branch.io",
        "chartbeat.com", "chartbeat.net", "clarity.ms", "crazyegg.com",
        "crwdcntrl.net", "demdex.net", "everesttech.net", "fullstory.com",
        "heapanalytics.com", "inspectlet.com", "kissmetrics.com", "krxd.net",
        "luckyorange.com", "mathtag.com", "matomo.cloud", "mouseflow.com",
        "newrelic.com", "nr-data.net", "omtrdc.net", "optimizely.com",
        "rlcdn.com", "sharethis.com", "tapad.com", "xiti.com",
    )

    /** Resource extensions dropped by data saver. */
    private val dataSaverExtensions = setOf(
        "jpg", "jpeg", "png", "gif", "webp", "avif", "bmp", "svg", "ico",
        "woff", "woff2", "ttf", "otf",
        "mp4", "webm", "m4v", "mp3", "m4a", "ts",
    )

    /**
     * Walks up the host one label at a time. For example, "a.b.doubleclick.net" tries
     * "a.b.doubleclick.net", then "b.doubleclick.net", then "doubleclick.net". Lowercased first
     * because set entries are lowercase.
     */
    private fun matches(host: String, domains: Set<String>): Boolean {
        var h = host.lowercase()
        // The loop always ends because each pass removes at least one label.
        while (true) {
            if (h in domains) return true
            val dot = h.indexOf('.')
            // Stops once a single dot remains, so a bare suffix like "net" is never looked up. A
            // host with no dot is checked only as given.
            if (dot < 0 || dot == h.lastIndexOf('.')) return false
            h = h.substring(dot + 1)
        }
    }

    /**
     * Decide what to do with one request. The first matching filter wins;
     * null means the request is allowed.
     */
    fun check(
        request: WebResourceRequest,
        ads: Boolean,
        trackers: Boolean,
        dataSaver: Boolean,
    ): Kind? {
        val url = request.url
        // Requests whose URL has no host, such as data: or about: URLs, are never blocked.
        val host = url.host ?: return null
        // Order sets the result. A host in both lists reports AD, and a blocked image on a listed
        // host reports AD or TRACKER, not DATA.
        if (ads && matches(host, adDomains)) return Kind.AD
        if (trackers && matches(host, trackerDomains)) return Kind.TRACKER
        // The main frame is exempt so the document itself still loads in save-data mode.
        if (dataSaver && !request.isForMainFrame) {
            // Query strings are not part of lastPathSegment. "/img/Photo.JPG?x=1" gives "jpg",
            // while "/a/b" or a missing segment gives "", which is not in the set.
            val ext = url.lastPathSegment?.substringAfterLast('.', "")?.lowercase().orEmpty()
            val accept = request.requestHeaders["Accept"].orEmpty()
            if (ext in dataSaverExtensions || accept.startsWith("image/")) return Kind.DATA
        }
        // Null means no filter applied; the caller loads the request normally.
        return null
    }

    /** An empty text/plain response served in place of a blocked request. */
    fun emptyResponse(): WebResourceResponse =
        WebResourceResponse("text/plain", "utf-8", "".byteInputStream())

    /**
     * In-page (cosmetic) ad filtering — adds a style element that hides
     * common ad containers (AdSense units, well-known ad ids/classes).
     * Does nothing if the style is already present.
     */
    const val COSMETIC_SCRIPT = """
        (function(){
          if (document.getElementById('dz-cosmetic')) return;
          var s = document.createElement('style'); s.id = 'dz-cosmetic';
          s.textContent = ".adsbygoogle,[id^='google_ads'],[id^='div-gpt-ad'],.ad-slot,.ad-banner{display:none!important}";
          (document.head || document.documentElement).appendChild(s);
        })();
    """

    /**
     * Background keep-playing: overrides document.hidden and
     * visibilityState so the page always looks visible, and stops
     * visibilitychange, pagehide and blur events in the capture phase.
     */
    const val KEEP_PLAYING = """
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

    /** Removes the night mode style element, if present. */
    const val NIGHT_OFF =
        "(function(){var s=document.getElementById('dz-night-mode'); if(s) s.remove();})();"

    /**
     * Night mode: inverts the page and rotates its hue by 180deg. Media and
     * elements with inline background images are inverted again so they keep
     * their original appearance. If the document has no root yet, the style
     * is added on DOMContentLoaded.
     */
    const val NIGHT_ON = """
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
}
