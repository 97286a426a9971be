/*
 * Lists the search engines on offer. Each constant holds a display label, a description, a base
 * address and its query parameter name, and url() joins these with the encoded query to form a
 * results link.
 */
package com.garsanix.dzbrowser.data

import java.net.URLEncoder

/** Moteurs de recherche proposés. */
enum class SearchEngine(val label: String, val detail: String, private val endpoint: String, private val param: String) {
    DUCKDUCKGO("DuckDuckGo", "Aucun profilage, aucune trace", "https://duckduckgo.com/", "q"),
    GOOGLE("Google", "Le plus complet", "https://www.google.com/search", "q"),
    BING("Bing", "Moteur de Microsoft", "https://www.bing.com/search", "q"),
    BRAVE("Brave Search", "Index indépendant, sans pistage", "https://search.brave.com/search", "q"),
    QWANT("Qwant", "Moteur européen respectueux de la vie privée", "https://www.qwant.com/", "q"),
    ECOSIA("Ecosia", "Plante des arbres avec vos recherches", "https://www.ecosia.org/search", "q"),
    STARTPAGE("Startpage", "Résultats Google, sans pistage", "https://www.startpage.com/do/search", "query");

    fun url(query: String): String {
        // UTF-8 form encoding turns spaces into '+' and escapes '&', so "a b&c" becomes a+b%26c
        // after the parameter name.
        val q = URLEncoder.encode(query, "UTF-8")
        return "$endpoint?$param=$q"
    }
}
