// Stand-in for a documents provider (the folder picked through OpenDocumentTree), for Robolectric
// runs only: DocumentFile.createFile's call and opening the new document, over one plain folder.
package com.garsanix.dzbrowser.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File

class DocumentsStub : ContentProvider() {

    companion object {
        const val AUTHORITY = "com.garsanix.dzbrowser.stubs.documents"

        /** The tree a test hands to the app as the OpenDocumentTree result. */
        val TREE_URI: Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root")
    }

    /** The picked folder: the copies land here, one file per document. */
    lateinit var folder: File
        private set

    override fun onCreate(): Boolean {
        folder = File(context!!.filesDir, "documents-stub").apply { mkdirs() }
        return true
    }

    // DocumentsContract.createDocument reaches the provider through ContentResolver.call.
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != DocumentsContract.METHOD_CREATE_DOCUMENT || extras == null) return null
        val parent = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java)!!
        val name = extras.getString(Document.COLUMN_DISPLAY_NAME)!!.replace('/', '_')
        // Like a real provider, an existing file is kept: the new one becomes "nom (1).ext".
        val base = name.substringBeforeLast('.')
        var file = File(folder, name)
        var n = 0
        while (!file.createNewFile()) file = File(folder, "$base (${++n})${name.substring(base.length)}")
        val doc = DocumentsContract.buildDocumentUriUsingTree(parent, file.name)
        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, doc) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(
            File(folder, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode)
        )

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}
