// Stand-in for Android's MediaStore Downloads provider (authority "media"), for Robolectric runs
// only: one row per file in an SQLite table, the file's bytes in a folder, named by its _id.
package com.garsanix.dzbrowser.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

class MediaStoreStub : ContentProvider() {

    private lateinit var dir: File

    override fun onCreate(): Boolean {
        dir = File(context!!.filesDir, "media-stub").apply { mkdirs() }
        db {
            it.execSQL(
                "CREATE TABLE IF NOT EXISTS downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "_display_name TEXT, _size INTEGER NOT NULL DEFAULT 0, date_modified INTEGER, " +
                    "mime_type TEXT, relative_path TEXT, is_pending INTEGER NOT NULL DEFAULT 0)"
            )
        }
        return true
    }

    // Opened for each call and closed at once: no database outlives a test (CloseGuard warnings).
    private fun <T> db(block: (SQLiteDatabase) -> T): T =
        SQLiteDatabase.openOrCreateDatabase(File(dir, "downloads.db"), null).use(block)

    private fun file(id: Long) = File(dir, id.toString())

    // content://media/external/downloads/<id> is one row; content://media/external/downloads, all.
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        // Only the last path segment is read, so every URI reaches the one downloads table,
        // whatever its volume or collection (images, audio…). The real MediaStore keeps those
        // collections apart.
        val id = uri.lastPathSegment?.toLongOrNull() ?: return selection to args
        val sel = if (selection == null) "_id = ?" else "_id = ? AND ($selection)"
        return sel to arrayOf(id.toString()) + args.orEmpty()
    }

    private fun ids(db: SQLiteDatabase, uri: Uri, selection: String?, args: Array<String>?): List<Long> {
        val (sel, a) = where(uri, selection, args)
        return db.query("downloads", arrayOf("_id"), sel, a, null, null, null).use { c ->
            List(c.count) { c.moveToNext(); c.getLong(0) }
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues().apply {
            values?.let { putAll(it) }
            put("date_modified", System.currentTimeMillis() / 1000)
            if (!containsKey("is_pending")) put("is_pending", 0)
        }
        val id = db { it.insertOrThrow("downloads", null, row) }
        file(id).createNewFile()
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?
    ): Cursor = db { db ->
        // _size is the size of the bytes written so far.
        for (id in ids(db, uri, null, null)) {
            db.execSQL("UPDATE downloads SET _size = ? WHERE _id = ?", arrayOf(file(id).length(), id))
        }
        val (sel, a) = where(uri, selection, args)
        // A copy of the rows, since the database closes on return.
        db.query("downloads", projection, sel, a, null, null, sort).use { c ->
            MatrixCursor(c.columnNames).apply {
                // Every value is copied as a string, so Cursor.getType reports text for _id, _size
                // and the other number columns, unlike the real provider. MatrixCursor's getLong
                // and getInt still parse those strings.
                while (c.moveToNext()) addRow(Array(c.columnCount) { c.getString(it) })
            }
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val (sel, a) = where(uri, selection, args)
        return db { it.update("downloads", values, sel, a) }
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = db { db ->
        val ids = ids(db, uri, selection, args)
        for (id in ids) {
            file(id).delete()
            db.delete("downloads", "_id = ?", arrayOf(id.toString()))
        }
        ids.size
    }

    override fun getType(uri: Uri): String? {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return null
        return db { db ->
            db.query("downloads", arrayOf("mime_type"), "_id = ?", arrayOf(id.toString()), null, null, null)
                .use { if (it.moveToFirst()) it.getString(0) else null }
        }
    }

    // Read ("r") and write ("w", "rw", "wt"…) modes, as ContentResolver's streams ask.
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val f = uri.lastPathSegment?.toLongOrNull()?.let { file(it) }
        if (f == null || !f.exists()) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
    }
}
