/*
 * STAND-IN for the phone's media provider (MediaStore, authority "media"), which Robolectric lacks.
 * It serves a folder of real files the way the phone's MediaProvider serves shared storage, with
 * only what the app's tools call: the external images / video / audio / downloads / files
 * collections and their item Uris, the columns they read, `col op value` selections joined by AND,
 * `col [ASC|DESC]` sorting, QUERY_ARG_MATCH_TRASHED, opening a file (and a thumbnail of an image),
 * insert, update (IS_TRASHED) and delete, and the call() behind MediaStore.createTrashRequest /
 * createDeleteRequest / createWriteRequest, which returns the PendingIntent the phone would.
 *
 * How to use it (tests and the start command):
 *   - Register it:  Robolectric.buildContentProvider(MediaProviderStandIn::class.java).create("media").get()
 *     (or create(ProviderInfo().apply { authority = "media" })).
 *   - Seed files: write real files under MediaProviderStandIn.root (by default
 *     Environment.getExternalStorageDirectory(), i.e. /storage/emulated/0 on the phone), in the
 *     folder whose relative path you want: root/DCIM/Camera/a.jpg gives RELATIVE_PATH "DCIM/Camera/".
 *     Files are indexed on every query, so files written later show up on the next query. The
 *     collection comes from the MIME type (by extension): image/... -> Images, video/... -> Video,
 *     audio/... -> Audio; files under Download/ are also in Downloads; every file is in Files.
 *     DATE_MODIFIED / DATE_TAKEN come from File.lastModified (set it with setLastModified).
 *   - Trashing renames the file to ".trashed-<expiry>-<name>" as the phone does; such a row is
 *     only listed with QUERY_ARG_MATCH_TRASHED (MATCH_INCLUDE / MATCH_ONLY).
 *   - The consent dialog behind a request's PendingIntent is the host's: the stand-in keeps each
 *     request intent in [requests]; a test that answers "Allow" calls [approve] (which applies
 *     the request as the phone's consent screen does) and then delivers RESULT_OK to the activity,
 *     e.g. shadowOf(activity).callOnActivityResult(shadowOf(activity).lastIntentSenderRequest.requestCode, RESULT_OK, null).
 */
package com.cyrizo.app.stubs

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaProviderStandIn : ContentProvider() {

    /** One indexed file; the id stays with the file across trash and restore renames. */
    private class Row(val id: Long, var file: File, var owner: String?)

    private val rows = LinkedHashMap<Long, Row>()
    private var nextId = 1L

    /** Request intents handed out by call(), newest last; the host's consent applies them. */
    val requests = mutableListOf<Intent>()

    override fun onCreate(): Boolean {
        instance = this
        return true
    }

    // ---------- Index ----------

    private fun rootDir(): File = (root ?: Environment.getExternalStorageDirectory()).also { it.mkdirs() }

    /** Brings the index in line with the folder: new files get ids, vanished files drop out. */
    @Synchronized
    private fun sync() {
        val base = rootDir()
        val present = base.walkTopDown().filter { it.isFile }.toList()
        val known = rows.values.associateBy { it.file.absolutePath }
        rows.values.removeAll { !it.file.exists() }
        for (f in present) {
            if (f.absolutePath !in known) {
                val id = nextId++
                rows[id] = Row(id, f, null)
            }
        }
    }

    private fun isTrashed(f: File) = f.name.startsWith(TRASH_PREFIX)

    private fun displayName(f: File) =
        if (isTrashed(f)) f.name.removePrefix(TRASH_PREFIX).substringAfter('-') else f.name

    private fun relativePath(f: File): String {
        val rel = f.parentFile!!.relativeTo(rootDir()).path.replace(File.separatorChar, '/')
        return if (rel.isEmpty()) "" else "$rel/"
    }

    private fun mimeOf(name: String): String =
        MIME_BY_EXT[name.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"

    /** Which collections a Uri names: images, video, audio, downloads or files (null = all). */
    private fun collectionOf(uri: Uri): String {
        val seg = uri.pathSegments
        // content://media/external/images/media[/id], .../downloads[/id], .../file[/id]
        return when (seg.getOrNull(1)) {
            "images" -> "images"
            "video" -> "video"
            "audio" -> "audio"
            "downloads" -> "downloads"
            else -> "files"
        }
    }

    private fun idOf(uri: Uri): Long? = uri.lastPathSegment?.toLongOrNull()

    private fun inCollection(r: Row, collection: String): Boolean {
        val mime = mimeOf(displayName(r.file))
        return when (collection) {
            "images" -> mime.startsWith("image/")
            "video" -> mime.startsWith("video/")
            "audio" -> mime.startsWith("audio/")
            "downloads" -> relativePath(r.file).startsWith("Download/")
            else -> true
        }
    }

    private fun rowsFor(uri: Uri): List<Row> {
        sync()
        val collection = collectionOf(uri)
        val id = idOf(uri)
        return rows.values.filter { (id == null || it.id == id) && inCollection(it, collection) }
    }

    private fun valueOf(r: Row, column: String): Any? {
        val f = r.file
        return when (column) {
            MediaStore.MediaColumns._ID -> r.id
            MediaStore.MediaColumns.DISPLAY_NAME -> displayName(f)
            MediaStore.MediaColumns.RELATIVE_PATH -> relativePath(f)
            MediaStore.MediaColumns.SIZE -> f.length()
            MediaStore.MediaColumns.DATE_MODIFIED -> f.lastModified() / 1000
            MediaStore.MediaColumns.DATE_ADDED -> f.lastModified() / 1000
            MediaStore.MediaColumns.DATE_TAKEN -> f.lastModified()
            MediaStore.MediaColumns.MIME_TYPE -> mimeOf(displayName(f))
            MediaStore.MediaColumns.IS_TRASHED -> if (isTrashed(f)) 1 else 0
            MediaStore.MediaColumns.DATE_EXPIRES -> if (isTrashed(f)) f.name.removePrefix(TRASH_PREFIX).substringBefore('-').toLongOrNull() else null
            MediaStore.MediaColumns.OWNER_PACKAGE_NAME -> r.owner
            MediaStore.MediaColumns.DATA -> f.absolutePath
            MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT -> {
                val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                runCatching { BitmapFactory.decodeFile(f.absolutePath, o) }
                if (column == MediaStore.MediaColumns.WIDTH) o.outWidth.coerceAtLeast(0) else o.outHeight.coerceAtLeast(0)
            }
            else -> null
        }
    }

    // ---------- Queries ----------

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        query(uri, projection, Bundle().apply {
            putString(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
            putStringArray(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs)
            putString(android.content.ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder)
        }, null)

    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor {
        val args = queryArgs ?: Bundle()
        val selection = args.getString(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION)
        val selectionArgs = args.getStringArray(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS)
        val sortOrder = args.getString(android.content.ContentResolver.QUERY_ARG_SQL_SORT_ORDER)
        // The phone leaves trashed rows out unless the caller asks for them.
        val matchTrashed = args.getInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_DEFAULT)
        val columns = projection ?: DEFAULT_COLUMNS
        var found = rowsFor(uri).filter {
            when (matchTrashed) {
                MediaStore.MATCH_ONLY -> isTrashed(it.file)
                MediaStore.MATCH_INCLUDE -> true
                else -> !isTrashed(it.file)
            }
        }
        if (!selection.isNullOrBlank()) {
            val clauses = parseSelection(selection, selectionArgs)
            found = found.filter { r -> clauses.all { it.matches(valueOf(r, it.column)) } }
        }
        if (!sortOrder.isNullOrBlank()) {
            val comparators = sortOrder.split(',').map { part ->
                val bits = part.trim().split(Regex("\\s+"))
                val col = bits[0]
                val desc = bits.getOrNull(1).equals("DESC", ignoreCase = true)
                @Suppress("UNCHECKED_CAST")
                val cmp = Comparator<Row> { a, b -> compareValues(valueOf(a, col) as Comparable<Any>?, valueOf(b, col) as Comparable<Any>?) }
                if (desc) cmp.reversed() else cmp
            }
            found = found.sortedWith(comparators.reduce { a, b -> a.then(b) })
        }
        val cursor = MatrixCursor(columns)
        for (r in found) cursor.addRow(columns.map { valueOf(r, it) })
        return cursor
    }

    /** One `column op value` test of a selection. */
    private class Clause(val column: String, val op: String, val value: String) {
        fun matches(actual: Any?): Boolean {
            if (actual == null) return false
            val a = actual.toString().toDoubleOrNull()
            val b = value.toDoubleOrNull()
            val c = if (a != null && b != null) a.compareTo(b) else actual.toString().compareTo(value)
            return when (op) {
                "=", "==" -> c == 0
                "!=", "<>" -> c != 0
                ">" -> c > 0
                ">=" -> c >= 0
                "<" -> c < 0
                "<=" -> c <= 0
                else -> throw IllegalArgumentException("Unsupported operator $op")
            }
        }
    }

    private fun parseSelection(selection: String, args: Array<String>?): List<Clause> {
        var argIndex = 0
        return selection.split(Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE)).map { part ->
            val m = CLAUSE.matchEntire(part.trim().removePrefix("(").removeSuffix(")").trim())
                ?: throw IllegalArgumentException("Unsupported selection: $part")
            val raw = m.groupValues[3]
            val value = if (raw == "?") args!![argIndex++] else raw.trim('\'', '"')
            Clause(m.groupValues[1], m.groupValues[2], value)
        }
    }

    override fun getType(uri: Uri): String? = rowsFor(uri).firstOrNull()?.let { mimeOf(displayName(it.file)) }

    // ---------- Files ----------

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val r = rowsFor(uri).firstOrNull() ?: throw FileNotFoundException("No media row for $uri")
        return ParcelFileDescriptor.open(r.file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val v = values ?: ContentValues()
        val name = v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: return null
        val rel = v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: defaultFolder(collectionOf(uri))
        val dir = File(rootDir(), rel.trim('/')).also { it.mkdirs() }
        // Like the phone, a taken name gets a " (n)" suffix instead of overwriting.
        var target = File(dir, name)
        var n = 1
        while (target.exists()) target = File(dir, "${name.substringBeforeLast('.')} (${n++})" + name.substring(name.substringBeforeLast('.').length))
        target.createNewFile()
        sync()
        val row = rows.values.first { it.file == target }
        row.owner = callingPackage ?: context?.packageName
        return ContentUris.withAppendedId(collectionUri(collectionOf(uri)), row.id)
    }

    private fun defaultFolder(collection: String) = when (collection) {
        "images" -> "Pictures"
        "video" -> "Movies"
        "audio" -> "Music"
        else -> "Download"
    }

    private fun collectionUri(collection: String): Uri = when (collection) {
        "images" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        "downloads" -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
        else -> MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val trash = values?.getAsInteger(MediaStore.MediaColumns.IS_TRASHED) ?: return 0
        var changed = 0
        // Item Uris reach trashed rows too, as on the phone.
        sync()
        val id = idOf(uri)
        for (r in rows.values.filter { id == null || it.id == id }) {
            val wasTrashed = isTrashed(r.file)
            val target = when {
                trash == 1 && !wasTrashed -> {
                    // The phone names a trashed file ".trashed-<expiry seconds>-<name>", 30 days on.
                    val expiry = System.currentTimeMillis() / 1000 + 30L * 24 * 3600
                    File(r.file.parentFile, "$TRASH_PREFIX$expiry-${r.file.name}")
                }
                trash == 0 && wasTrashed -> File(r.file.parentFile, displayName(r.file))
                else -> continue
            }
            if (r.file.renameTo(target)) { r.file = target; changed++ }
        }
        return changed
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        sync()
        val id = idOf(uri) ?: return 0
        val r = rows[id] ?: return 0
        if (!r.file.delete()) return 0
        rows.remove(id)
        return 1
    }

    // ---------- Requests (createTrashRequest / createDeleteRequest / createWriteRequest) ----------

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method !in REQUEST_METHODS) return super.call(method, arg, extras)
        // As on the phone: an activity intent named after the method, carrying the Uris
        // (clip_data) and the values to apply (content_values); consent is the host's.
        val intent = Intent(method).putExtras(extras ?: Bundle())
        requests += intent
        val pi = PendingIntent.getActivity(context, requests.size, intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable("result", pi) }
    }

    /**
     * What the phone's consent screen does when the user allows [request] (the newest by
     * default): trash / untrash with the request's values, or delete. Returns rows changed.
     */
    fun approve(request: Intent = requests.last()): Int {
        @Suppress("DEPRECATION")
        val clip = request.getParcelableExtra<ClipData>("clip_data") ?: return 0
        @Suppress("DEPRECATION")
        val values = request.getParcelableExtra<ContentValues>("content_values")
        var changed = 0
        for (i in 0 until clip.itemCount) {
            val uri = clip.getItemAt(i).uri
            changed += when (request.action) {
                "create_delete_request" -> delete(uri, null, null)
                "create_trash_request" -> update(uri, values, null, null)
                else -> 1 // write / favorite requests grant access; nothing to change here
            }
        }
        return changed
    }

    companion object {
        /** The folder served as shared storage; null means Environment.getExternalStorageDirectory(). */
        @JvmStatic var root: File? = null

        /** The provider created last, so tests and the start command can reach [approve]. */
        @JvmStatic var instance: MediaProviderStandIn? = null
            private set

        private const val TRASH_PREFIX = ".trashed-"
        private val REQUEST_METHODS = setOf(
            "create_trash_request", "create_delete_request", "create_write_request", "create_favorite_request"
        )
        private val CLAUSE = Regex("(\\w+)\\s*(>=|<=|!=|<>|==|=|>|<)\\s*(\\?|'[^']*'|\"[^\"]*\"|[-\\w.]+)")
        private val DEFAULT_COLUMNS = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.MIME_TYPE,
        )
        private val MIME_BY_EXT = mapOf(
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp",
            "gif" to "image/gif", "heic" to "image/heic",
            "mp4" to "video/mp4", "mkv" to "video/x-matroska", "mov" to "video/quicktime", "3gp" to "video/3gpp",
            "webm" to "video/webm",
            "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "ogg" to "audio/ogg", "wav" to "audio/x-wav",
            "flac" to "audio/flac",
            "pdf" to "application/pdf", "zip" to "application/zip", "apk" to "application/vnd.android.package-archive",
            "txt" to "text/plain",
        )
    }
}
