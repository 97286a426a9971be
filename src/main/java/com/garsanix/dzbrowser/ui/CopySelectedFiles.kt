package com.garsanix.dzbrowser.ui

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.garsanix.dzbrowser.MainActivity
import com.garsanix.dzbrowser.browser.DownloadedFile
import com.garsanix.dzbrowser.browser.Downloads
import com.garsanix.dzbrowser.data.BrowserStore

// Copies the selected downloads into the chosen folder, reports the count and leaves selection mode.
suspend fun copySelectedFiles(activity: MainActivity,tree: Uri, items: List<DownloadedFile>,store: BrowserStore,selecting:MutableState<Boolean>,selection: MutableState<Set<Uri>>){
  val n = Downloads.copyToFolder(activity,tree, items)
  // Only a count of exactly 1 takes the singular wording; zero reads as plural.
  store.showNotice(
    if (n == 1) "1 fichier copié dans le dossier choisi"
    else "$n fichiers copiés dans le dossier choisi"
  )
  // Selection ends after the notice, even when no file was copied.
  endSelection(selecting, selection)
}
