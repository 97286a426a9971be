/*
 * Holds a saved page's title and URL, plus its host, which is empty when the URL has none.
 */
package com.garsanix.dzbrowser.data

import android.net.Uri

/** Un favori. */
data class Bookmark(val title: String, val url: String) {
    val host: String = Uri.parse(url).host.orEmpty()
}
