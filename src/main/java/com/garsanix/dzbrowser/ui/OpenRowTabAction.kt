/*
 * A no-argument callback that, when run, asks the store to open a tab for its row's URL.
 */
package com.garsanix.dzbrowser.ui

import com.garsanix.dzbrowser.MainActivity
import com.garsanix.dzbrowser.data.BrowserStore

private class OpenRowTabAction(
    private val store: BrowserStore,
    private val activity: MainActivity,
    private val row: LibItem,
) : () -> Unit {
    override fun invoke() {
        // The activity is passed along with the URL.
        store.openTab(activity, row.url)
    }
}
