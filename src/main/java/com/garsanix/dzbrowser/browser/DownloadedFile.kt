package com.garsanix.dzbrowser.browser

import android.net.Uri

/** A downloaded file: its uri, name, size, date and mime type. */
data class DownloadedFile(
    val uri: Uri,
    val name: String,
    val size: Long,
    val date: Long,
    val mime: String,
)
