/*
 * Saves browser downloads into a shared Downloads subfolder and manages them afterwards. Ordinary
 * links go to the system DownloadManager, with optional User-Agent and cookie headers. Data URLs
 * are decoded in the app and written through a MediaStore insert. The listing query finds files
 * whose relative path contains the folder name, and its records feed delete, rename, open, share
 * and folder copy, which all work on each file's content URI. Suspending methods run storage work
 * on the IO dispatcher, while open and share start activities on the caller's thread.
 */
package com.garsanix.dzbrowser.browser

import android.app.DownloadManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import androidx.documentfile.provider.DocumentFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gère les téléchargements. Les liens normaux passent par le gestionnaire système
 * (notification). Les fichiers « data: » sont enregistrés directement.
 *
 * Tous les fichiers sont rangés dans Téléchargements/DzBrowser.
 */
object Downloads {

    const val FOLDER = "DzBrowser"
    /**
     * Only saveDataUrl uses this, as the MediaStore RELATIVE_PATH; enqueue builds the same
     * location from DIRECTORY_DOWNLOADS and FOLDER on its own.
     */
    private val relativePath = "${Environment.DIRECTORY_DOWNLOADS}/$FOLDER"

    /** Télécharge un lien normal via le gestionnaire de téléchargements système. */
    fun enqueue(
        context: Context,
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        isPrivate: Boolean
    ): String {
        // The name is guessed from the Content-Disposition header, the URL and the mime type, in
        // that combination.
        var fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)

        // S'assure qu'une vidéo garde bien une extension vidéo (sinon elle reçoit .mp4).
        val ext = fileName.substringAfterLast('.', "").lowercase()
        // A URL containing that host counts as video even when mimeType is null.
        val isVideo = mimeType?.startsWith("video/") == true || url.contains("snapchat.com")
        if (isVideo) {
            val knownVideo = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(ext)?.startsWith("video/") == true
            if (!knownVideo) {
                // Example: "clip.bin" has an unknown extension, so the base is "clip" and the
                // result is "clip.mp4". "clip" has no extension and becomes "clip.mp4". "x.video1"
                // has a suffix longer than four characters, so the whole name is kept and the
                // result is "x.video1.mp4".
                val base = if (ext.isEmpty() || ext.length > 4) fileName
                           else fileName.substringBeforeLast(".", fileName)
                fileName = "$base.mp4"
            }
        }

        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setTitle(fileName)
            setDescription("DzBrowser")
            // With no caller mime type, the type comes from the final file name, so a name forced
            // to .mp4 resolves to a video type.
            val resolvedMime = mimeType ?: run {
                MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(fileName.substringAfterLast('.', ""))
            }
            resolvedMime?.let { setMimeType(it) }
            userAgent?.let { addRequestHeader("User-Agent", it) }
            // Private downloads are sent without the CookieManager cookies stored for the URL.
            if (!isPrivate) {
                val cookie = CookieManager.getInstance().getCookie(url)
                if (cookie != null) addRequestHeader("Cookie", cookie)
            }
            setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            // The file lands in Downloads/DzBrowser/fileName. The id returned by enqueue is not
            // kept, so callers only get the name.
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "$FOLDER/$fileName")
        }

        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        dm.enqueue(request)
        return fileName
    }

    /** Enregistre un fichier « data:… ». Renvoie le nom, ou null. */
    suspend fun saveDataUrl(context: Context, dataUrl: String): String? = withContext(Dispatchers.IO) {
        // Any failure is caught and turns into a null result: bad base64, a null insert or a null
        // stream hitting !!.
        runCatching {
            val header = dataUrl.substringBefore(',')
            // Example: "data:image/png;base64,AAA" has the header "data:image/png;base64", which
            // gives mime "image/png". A header of "data:;base64" gives an empty type, which
            // becomes application/octet-stream.
            val mime = header.removePrefix("data:").substringBefore(';').ifEmpty { "application/octet-stream" }
            // Everything after the first comma is decoded as base64, whatever the header says.
            val base64 = dataUrl.substringAfter(',')
            val bytes = Base64.decode(base64, Base64.DEFAULT)

            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "bin"
            // The name comes from the current time in milliseconds. Its extension comes from the
            // mime map, or is "bin" when the type is unknown.
            val fileName = "fichier-${System.currentTimeMillis()}.$ext"

            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            }
            val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
            context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
            fileName
        }.getOrNull()
    }

    /** Liste les fichiers enregistrés dans DzBrowser, du plus récent au plus ancien. */
    suspend fun list(context: Context): List<DownloadedFile> = withContext(Dispatchers.IO) {
        val out = ArrayList<DownloadedFile>()
        // Query errors are swallowed, so the result may be empty or partly filled, but the call
        // never throws.
        runCatching {
            val projection = arrayOf(
                MediaStore.Downloads._ID,
                MediaStore.Downloads.DISPLAY_NAME,
                MediaStore.Downloads.SIZE,
                MediaStore.Downloads.DATE_MODIFIED,
                MediaStore.Downloads.MIME_TYPE
            )
            // The LIKE pattern matches any relative path that contains the folder name anywhere.
            // Entries still marked pending are left out.
            val selection = "${MediaStore.Downloads.RELATIVE_PATH} LIKE ? AND ${MediaStore.Downloads.IS_PENDING} = 0"
            val args = arrayOf("%$FOLDER%")
            val sort = "${MediaStore.Downloads.DATE_MODIFIED} DESC"

            context.contentResolver.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, projection, selection, args, sort
            )?.use { c ->
                val idCol = c.getColumnIndexOrThrow(MediaStore.Downloads._ID)
                val nameCol = c.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
                val sizeCol = c.getColumnIndexOrThrow(MediaStore.Downloads.SIZE)
                val dateCol = c.getColumnIndexOrThrow(MediaStore.Downloads.DATE_MODIFIED)
                val mimeCol = c.getColumnIndexOrThrow(MediaStore.Downloads.MIME_TYPE)
                while (c.moveToNext()) {
                    val uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(idCol))
                    out.add(
                        DownloadedFile(
                            uri = uri,
                            name = c.getString(nameCol) ?: "fichier",
                            size = c.getLong(sizeCol),
                            date = c.getLong(dateCol) * 1000,
                            mime = c.getString(mimeCol) ?: "application/octet-stream"
                        )
                    )
                }
            }
        }
        out
    }

    /** Taille totale occupée par DzBrowser. */
    suspend fun totalSize(context: Context): Long = list(context).sumOf { it.size }

    /** Supprime des fichiers précis. */
    suspend fun delete(context: Context, files: Collection<DownloadedFile>) = withContext(Dispatchers.IO) {
        // Each delete has its own runCatching, so one failure does not stop the rest. No count of
        // deleted files is returned.
        files.forEach { f ->
            runCatching { context.contentResolver.delete(f.uri, null, null) }
        }
    }

    /**
     * This removes every entry that list returns, which means every path matching the folder
     * pattern.
     */
    suspend fun deleteAll(context: Context) = delete(context, list(context))

    /**
     * Renomme un fichier enregistré. Si le nouveau nom n'a pas d'extension, celle
     * du fichier d'origine est conservée.
     */
    suspend fun rename(context: Context, file: DownloadedFile, newName: String): Boolean =
        withContext(Dispatchers.IO) {
            // Example: "  a/b  " becomes "a-b". An empty result, or one equal to the current name,
            // returns true without any update.
            val clean = newName.trim().replace("/", "-")
            if (clean.isEmpty() || clean == file.name) return@withContext true
            val ext = file.name.substringAfterLast('.', "")
            // Example: for "photo.jpg", the new name "vacances" becomes "vacances.jpg", while
            // "vacances.png" is kept as typed. The result is true only when the update changes at
            // least one row.
            val finalName = if (!clean.contains('.') && ext.isNotEmpty()) "$clean.$ext" else clean
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, finalName)
            }
            runCatching {
                context.contentResolver.update(file.uri, values, null, null) > 0
            }.getOrDefault(false)
        }

    /** Ouvre un fichier dans l'app qu'on veut. */
    fun open(context: Context, file: DownloadedFile) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(file.uri, file.mime)
            // The read grant lets the chosen app open the content URI. NEW_TASK allows starting
            // from a context that is not an activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The chooser wrapper also needs NEW_TASK, and the file name is its title.
        context.startActivity(Intent.createChooser(intent, file.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Partage un ou plusieurs fichiers vers d'autres applications. */
    fun share(context: Context, files: List<DownloadedFile>) {
        if (files.isEmpty()) return
        val intent = if (files.size == 1) {
            Intent(Intent.ACTION_SEND).apply {
                type = files[0].mime
                putExtra(Intent.EXTRA_STREAM, files[0].uri)
            }
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                // Tous de même type (ex. images) ou type génériques.
                val same = files.map { it.mime.substringBefore('/') }.distinct().size == 1
                type = if (same) "${files[0].mime.substringBefore('/')}/*" else "*/*"
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files.map { it.uri }))
            }
        }
        // The grant covers the URIs in EXTRA_STREAM for both single and multiple shares.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(
            Intent.createChooser(intent, "Partager ${files.size} fichier(s)").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Enregistre une copie des fichiers dans un dossier choisi par l'utilisateur. */
    suspend fun copyToFolder(context: Context, tree: Uri, files: List<DownloadedFile>): Int =
        withContext(Dispatchers.IO) {
            // If the tree URI cannot be opened, nothing is copied and the result is 0.
            val folder = DocumentFile.fromTreeUri(context, tree) ?: return@withContext 0
            var ok = 0
            for (f in files) {
                runCatching {
                    // When createFile returns null, this file is skipped without counting it.
                    // Exceptions, such as a null stream, skip it too.
                    val dest = folder.createFile(f.mime, f.name) ?: return@runCatching
                    context.contentResolver.openInputStream(f.uri)!!.use { input ->
                        context.contentResolver.openOutputStream(dest.uri)!!.use { output ->
                            input.copyTo(output)
                        }
                    }
                    ok++
                }
            }
            // The count includes only files whose copy finished.
            ok
        }
}
