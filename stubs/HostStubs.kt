// Registers the stand-ins of this folder (MediaStore Downloads, a documents provider) with
// Robolectric, for the start command and the tests; the app's own code never does.
package com.garsanix.dzbrowser.stubs

import android.provider.MediaStore
import org.robolectric.Robolectric

object HostStubs {

    /** The documents stand-in of the last register(): its folder holds the copied files. */
    lateinit var documents: DocumentsStub
        private set

    /** Robolectric forgets its providers after each test: call this in each one. */
    fun register() {
        Robolectric.setupContentProvider(MediaStoreStub::class.java, MediaStore.AUTHORITY)
        documents = Robolectric.setupContentProvider(DocumentsStub::class.java, DocumentsStub.AUTHORITY)
    }
}
