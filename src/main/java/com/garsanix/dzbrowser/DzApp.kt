/*
 * Application subclass that creates one BrowserStore in onCreate and exposes it read-only; reading
 * store earlier throws.
 */
package com.garsanix.dzbrowser

import android.app.Application
import com.garsanix.dzbrowser.data.BrowserStore

class DzApp : Application() {

    /** One store for the whole process. */
    lateinit var store: BrowserStore
        private set

    override fun onCreate() {
        super.onCreate()
        store = BrowserStore(this)
    }
}
