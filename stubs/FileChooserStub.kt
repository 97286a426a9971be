// Stands in for the device's WebView provider in one call: WebChromeClient.FileChooserParams
// .parseResult, which asks the provider (absent under Robolectric) to read the file chooser's answer.
// A Robolectric shadow, registered by the shared test helper and the start command.
package com.garsanix.dzbrowser.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class FileChooserStub {

    companion object {
        /** RESULT_OK gives the picked URIs (the ClipData items, else the data URI); anything else null. */
        @Implementation
        @JvmStatic
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData
            val uris = if (clip == null) listOfNotNull(data.data) else List(clip.itemCount) { clip.getItemAt(it).uri }.filterNotNull()
            return uris.takeIf { it.isNotEmpty() }?.toTypedArray()
        }
    }
}
