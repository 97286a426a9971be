package com.garsanix.dzbrowser.data

import android.net.Uri

/** Une page visitée ; date en millisecondes depuis l'époque. */
data class HistoryEntry(val title: String, val url: String, val date: Long) {
    val host: String = Uri.parse(url).host.orEmpty()
}
