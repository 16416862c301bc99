/*
 * Analyzes MediaStore photos on the device: it reports which known cloud-backup packages are
 * installed, together with a count and byte total of media under DCIM or Pictures, and sorts
 * recent photos into blank, blurry, burst and near-duplicate buckets using signals taken from
 * small thumbnails. A separate path lists large images and re-encodes a chosen one as a downscaled
 * JPEG copy. The four public suspend functions each switch to Dispatchers.IO, share no mutable
 * state and can be called in any order. The classifier turns each thumbnail into a 64-bit hash, a
 * Laplacian variance and a luma standard deviation through the private helpers. Query and decode
 * failures are caught and become empty lists or null results instead of exceptions.
 */
package com.cyrizo.app.core.cleaner

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.util.Size
import com.cyrizo.app.core.logging.AppLogger
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.sqrt

/**
 * SMART PHOTO ENGINE — fully on-device, offline.
 *
 * 1) Quality scanner: samples photos via MediaStore, loads 96×96 thumbnails,
 *    computes luma standard deviation (blank), Laplacian edge-energy (blurry) and a
 *    64-bit dHash for near-duplicate detection.
 * 2) Burst detector: pairs neighbouring photos whose DateTaken differs by ≤2.5 s
 *    and whose hashes are similar.
 * 3) Cloud backup detector: looks for installed cloud clients and estimates how
 *    many photos and videos are stored under DCIM or Pictures.
 * 4) Photo squeeze: re-encodes selected photos as JPEG (quality 82) with a
 *    scaled-down max-dim, writing a new copy via MediaStore.
 */
object SmartPhotoEngine {

    /** Known cloud photo backup apps. */
    private val KNOWN_CLOUD_APPS: List<Pair<String, String>> = listOf(
        "com.google.android.apps.photos" to "Google Photos",
        "com.microsoft.skydrive" to "Microsoft OneDrive",
        "com.amazon.clouddrive.photos" to "Amazon Photos",
        "com.dropbox.android" to "Dropbox",
        "com.idrive.android.backup" to "IDrive",
        "me.proton.android.drive" to "Proton Drive",
        "mega.privacy.android.app" to "MEGA",
        "com.pcloud.pcloud" to "pCloud",
        "app.alextran.immich" to "Immich (Self-Hosted)",
        "com.nextcloud.client" to "Nextcloud",
        "com.synology.projectkailash" to "Synology Photos",
    )

    /**
     * Scan for cloud backup apps + estimated backup coverage in MediaStore.
     */
    suspend fun scanCloudBackupStatus(context: Context): CloudBackupSummary = withContext(Dispatchers.IO) {
        // A package counts as installed only if getPackageInfo returns without throwing, because
        // any Throwable maps to null; mapNotNull then keeps the installed clients in the order of
        // KNOWN_CLOUD_APPS.
        val pm: PackageManager = context.packageManager
        val installed = KNOWN_CLOUD_APPS.mapNotNull { (pkg, label) ->
            try {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkg, 0)
                InstalledCloudApp(packageName = pkg, displayName = label)
            } catch (_: Throwable) { null }
        }

        // Backup candidates are images and videos stored under DCIM or Pictures.
        // Real backup status is determined by the cloud app itself, so these are estimates.
        var totalBackupCandidate = 0
        // The byte total is a Long, and each negative SIZE value is clamped to 0 before it is
        // added.
        var sizeBackupCandidate = 0L
        // The Images column constants are used for the video table too; SIZE and RELATIVE_PATH
        // come from MediaStore.MediaColumns, so the same names exist on both collections.
        val proj = arrayOf(MediaStore.Images.Media.SIZE, MediaStore.Images.Media.RELATIVE_PATH)
        listOf(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        ).forEach { uri ->
            runCatching {
                // Each collection has its own runCatching, so a failed query on one collection
                // still keeps the counts gathered from the other.
                context.contentResolver.query(uri, proj, null, null, null)?.use { c ->
                    val szI = c.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
                    val rpI = c.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH)
                    while (c.moveToNext()) {
                        // A null relative path becomes an empty string, which matches neither
                        // prefix, so that row is not counted.
                        val rel = c.getString(rpI) ?: ""
                        if (rel.startsWith("DCIM", ignoreCase = true) ||
                            rel.startsWith("Pictures", ignoreCase = true)) {
                            totalBackupCandidate++
                            sizeBackupCandidate += c.getLong(szI).coerceAtLeast(0L)
                        }
                    }
                }
            }
        }

        // These figures only count items that could be backed up, and nothing here checks real
        // backup state.
        CloudBackupSummary(
            totalPhotosBackedUpEstimate = totalBackupCandidate,
            sizeBackedUpBytesEstimate = sizeBackupCandidate,
            installedCloudApps = installed,
        )
    }

    /**
     * Sample up to [maxPhotos] most-recent photos and classify them.
     */
    suspend fun scanSmartPhotos(
        context: Context,
        maxPhotos: Int = 250
    ): List<SmartPhotoItem> = withContext(Dispatchers.IO) {
        // One photo can appear more than once in results: as BLANK or as BLURRY (never both), and
        // also as BURST and as NEAR_DUPLICATES.
        val results = mutableListOf<SmartPhotoItem>()
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.RELATIVE_PATH,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_TAKEN,
        )
        // Newest-first order carries into the analyzed list, and the burst pass depends on it
        // because it compares only adjacent entries.
        val sortOrder = "${MediaStore.Images.Media.DATE_TAKEN} DESC"
        // First pass — collect data and compute per-photo signals.
        data class Analyzed(
            val id: Long,
            val uri: Uri,
            val name: String,
            val relPath: String,
            val size: Long,
            val dateTaken: Long,
            val dHash: Long,
            val sharpness: Double,
            val lumaStdDev: Double,
        )
        val analyzed = mutableListOf<Analyzed>()
        // A failure partway through the cursor ends the scan but keeps the photos analyzed so far,
        // and classification still runs on them.
        runCatching {
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, sortOrder
            )?.use { c ->
                val idI = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val nmI = c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                val rpI = c.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH)
                val szI = c.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
                val dtI = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)
                var n = 0
                // n counts only photos whose thumbnail loaded, so failed rows do not use up the
                // maxPhotos budget, and more than maxPhotos rows may be read.
                while (c.moveToNext() && n < maxPhotos) {
                    val id = c.getLong(idI)
                    val name = c.getString(nmI) ?: "photo_$id"
                    val rel = c.getString(rpI) ?: ""
                    val size = c.getLong(szI)
                    val date = c.getLong(dtI)
                    val uri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id
                    )

                    // Generate a small thumbnail bitmap at low res for signal computation.
                    val bmp = runCatching {
                        // A thumbnail that fails to load becomes null, and that photo is skipped
                        // completely.
                        context.contentResolver.loadThumbnail(uri, Size(96, 96), null)
                    }.getOrNull()

                    if (bmp != null) {
                        val dHash = computeDHash(bmp)
                        val (sharpness, stdDev) = computeSharpnessAndStdDev(bmp)
                        // The signals are computed before recycle frees the pixel memory, which
                        // keeps at most one thumbnail alive per loop step.
                        bmp.recycle()
                        analyzed.add(Analyzed(id, uri, name, rel, size, date, dHash, sharpness, stdDev))
                        n++
                    }
                }
            }
        }.onFailure { AppLogger.w(AppLogger.Category.CLEANER, "SmartPhoto scan error: ${it.message}") }

        // ============ Classification ============

        // BLANK: luma std dev < 11.5 → near-uniform pixel field (e.g. accidental pocket shots).
        val blankIds = mutableSetOf<Long>()
        // Luma runs from 0 to 255. For example, a thumbnail whose pixels all have luma 20 has a
        // standard deviation of 0, which is below 11.5, so it goes to BLANK.
        analyzed.forEach { a ->
            if (a.lumaStdDev < 11.5) {
                blankIds.add(a.id)
                results.add(
                    SmartPhotoItem(
                        id = a.id, uri = a.uri, displayName = a.name,
                        relativePath = a.relPath, sizeBytes = a.size, dateTaken = a.dateTaken,
                        bucket = SmartPhotoBucket.BLANK,
                        rationale = "Solid / pocket shot (flatness ${"%.1f".format(a.lumaStdDev)})",
                        isLikelyAccidental = a.relPath.startsWith("DCIM", ignoreCase = true),
                    )
                )
            }
        }

        // BLURRY: variance of Laplacian < 26 → soft / out-of-focus.
        analyzed.forEach { a ->
            if (a.id !in blankIds && a.sharpness < 26.0) {
                // Blank photos are skipped here because a flat image also has a Laplacian variance
                // near 0; otherwise every blank photo would be listed as blurry too.
                results.add(
                    SmartPhotoItem(
                        id = a.id, uri = a.uri, displayName = a.name,
                        relativePath = a.relPath, sizeBytes = a.size, dateTaken = a.dateTaken,
                        bucket = SmartPhotoBucket.BLURRY,
                        rationale = "Soft / blurry focus (edge score ${"%.0f".format(a.sharpness)})",
                        isLikelyAccidental = a.relPath.startsWith("DCIM", ignoreCase = true),
                    )
                )
            }
        }

        // BURST: neighbouring photos taken within 2.5s with similar hashes → flag both.
        for (i in 0 until analyzed.size - 1) {
            // Example: neighbours taken at 10,000 ms and 8,000 ms differ by 2,000, which is ≤
            // 2,500. If their hashes also differ by 10 bits (≤ 14), both are flagged. A date of 0
            // or less is ignored, and a list with fewer than two entries gives an empty range.
            val a = analyzed[i]
            val b = analyzed[i + 1]
            if (a.dateTaken > 0 && b.dateTaken > 0 && Math.abs(a.dateTaken - b.dateTaken) <= 2500
                && hammingDistance(a.dHash, b.dHash) <= 14
            ) {
                // A photo in the middle of a burst matches both of its neighbours; the none()
                // check adds it only once.
                listOf(a, b).forEach { item ->
                    if (results.none { it.id == item.id && it.bucket == SmartPhotoBucket.BURST }) {
                        results.add(
                            SmartPhotoItem(
                                id = item.id, uri = item.uri, displayName = item.name,
                                relativePath = item.relPath, sizeBytes = item.size, dateTaken = item.dateTaken,
                                bucket = SmartPhotoBucket.BURST,
                                rationale = "Burst sequence • sharpness ${"%.0f".format(item.sharpness)}",
                                isLikelyAccidental = item.relPath.startsWith("DCIM", ignoreCase = true),
                            )
                        )
                    }
                }
            }
        }

        // NEAR_DUPLICATE: signature distance ≤ 6 bits → very likely the same scene.
        for (i in analyzed.indices) {
            // Every pair is compared once, so 250 photos give 250·249/2 = 31,125 hash comparisons.
            val a = analyzed[i]
            for (j in (i + 1) until analyzed.size) {
                val b = analyzed[j]
                // Six differing bits out of 64 is a much stricter limit than the burst limit of
                // 14.
                if (hammingDistance(a.dHash, b.dHash) <= 6) {
                    // Keep the one in DCIM; flag the other copy.
                    val candidate = when {
                        a.relPath.startsWith("DCIM", ignoreCase = true) && !b.relPath.startsWith("DCIM", ignoreCase = true) -> b
                        b.relPath.startsWith("DCIM", ignoreCase = true) && !a.relPath.startsWith("DCIM", ignoreCase = true) -> a
                        else -> b
                    }
                    if (results.none { it.id == candidate.id && it.bucket == SmartPhotoBucket.NEAR_DUPLICATES }) {
                        results.add(
                            SmartPhotoItem(
                                id = candidate.id, uri = candidate.uri, displayName = candidate.name,
                                relativePath = candidate.relPath, sizeBytes = candidate.size, dateTaken = candidate.dateTaken,
                                bucket = SmartPhotoBucket.NEAR_DUPLICATES,
                                rationale = "Near-duplicate of ${if (candidate == b) a.name else b.name}",
                                isLikelyAccidental = candidate.relPath.startsWith("DCIM", ignoreCase = true),
                            )
                        )
                    }
                    // Each outer photo flags at most one partner; its later matches are reached
                    // only when those photos take the outer role.
                    break // only one partner needed
                }
            }
        }

        // Results are grouped by bucket in the order the passes ran: blank, then blurry, then
        // burst, then near-duplicates.
        results
    }

    /**
     * Find photos that are large enough to be worth squeezing (at least [minSizeBytes], 2 MB by default).
     */
    suspend fun findSqueezeCandidates(
        context: Context,
        minSizeBytes: Long = 2 * 1024 * 1024
    ): List<SqueezeCandidate> = withContext(Dispatchers.IO) {
        // The list is capped at 120 entries.
        val out = mutableListOf<SqueezeCandidate>()
        val proj = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.RELATIVE_PATH,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
        )
        // The size filter uses a bound argument, and the sort puts the largest files first, so the
        // cap keeps the 120 biggest; the default threshold is 2,097,152 bytes.
        runCatching {
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                proj,
                "${MediaStore.Images.Media.SIZE} >= ?",
                arrayOf(minSizeBytes.toString()),
                "${MediaStore.Images.Media.SIZE} DESC"
            )?.use { c ->
                val idI = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val nmI = c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                val rpI = c.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH)
                val szI = c.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
                val wI = c.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH)
                val hI = c.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT)
                while (c.moveToNext() && out.size < 120) {
                    val id = c.getLong(idI)
                    val uri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id
                    )
                    out.add(
                        SqueezeCandidate(
                            id = id, uri = uri,
                            displayName = c.getString(nmI) ?: "photo_$id",
                            relativePath = c.getString(rpI) ?: "",
                            sizeBytes = c.getLong(szI),
                            width = c.getInt(wI), height = c.getInt(hI),
                        )
                    )
                }
            }
        }.onFailure { AppLogger.w(AppLogger.Category.CLEANER, "Squeeze scan error: ${it.message}") }
        out
    }

    /**
     * Re-encode a photo as JPEG (quality 82) scaled down to [maxDim] (default 1920).
     * Writes a NEW file into MediaStore (Pictures/CyriZo_Squeezed).
     * The original file is NOT deleted here.
     */
    suspend fun squeezePhoto(
        context: Context,
        candidate: SqueezeCandidate,
        maxDim: Int = 1920
    ): Pair<Uri?, Long> = withContext(Dispatchers.IO) {
        // Any Throwable in this block is logged and returned as (null, 0).
        try {
            val cr = context.contentResolver
            // Decode bounds only, compute inSampleSize.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // The bounds-only decode fills outWidth and outHeight without allocating pixels; it
            // uses up the stream, so a new stream is opened for the real decode.
            cr.openInputStream(candidate.uri)?.use { BitmapFactory.decodeStream(it, null, opts) }

            val orig = max(opts.outWidth, opts.outHeight)
            var sample = 1
            // Example: an 8,000 px long side with maxDim 1,920 gives 8,000 > 3,840, so sample
            // becomes 2; 4,000 > 3,840, so it becomes 4; 2,000 ≤ 3,840 stops the loop. Powers of
            // two match how the decoder applies inSampleSize.
            while (orig / sample > maxDim * 2) sample *= 2

            val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
            // If the stream or the decode is null, the function returns before any MediaStore row
            // is created.
            val source = cr.openInputStream(candidate.uri)?.use {
                BitmapFactory.decodeStream(it, null, decodeOpts)
            } ?: return@withContext null to 0L

            // Second-pass scale to exact maxDim if still over.
            val scale = if (max(source.width, source.height) > maxDim) {
                // Continuing the example, a decoded 2,000×1,500 bitmap gives a scale of 0.96, so
                // the output is 1,920×1,440.
                maxDim.toFloat() / max(source.width, source.height)
            } else 1f
            val finalBmp = if (scale < 1f) {
                // coerceAtLeast(1) keeps very thin images from rounding down to a zero size; the
                // true flag asks for filtered scaling.
                val nw = (source.width * scale).toInt().coerceAtLeast(1)
                val nh = (source.height * scale).toInt().coerceAtLeast(1)
                val scaled = Bitmap.createScaledBitmap(source, nw, nh, true)
                // The source is recycled only when a scaled copy replaces it; otherwise finalBmp
                // is the same object.
                source.recycle()
                scaled
            } else source

            // Write to MediaStore as a NEW image.
            val outName = candidate.displayName.substringBeforeLast(".") + "_squeezed.jpg"
            val cv = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, outName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/CyriZo_Squeezed")
            }
            // The row is inserted before any bytes are written, so a null result means there is
            // nothing to write into and nothing to clean up except the bitmap.
            val newUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
            if (newUri == null) {
                finalBmp.recycle()
                return@withContext null to 0L
            }
            var writtenBytes = 0L
            // No output stream means no copy was written, which fails the squeeze below.
            cr.openOutputStream(newUri)?.use { os ->
                finalBmp.compress(Bitmap.CompressFormat.JPEG, 82, os)
                // The stream is flushed before use() closes it, so all compressed bytes reach the
                // new entry.
                os.flush()
            } ?: throw IOException("No output stream for $outName")
            // The bitmap is freed as soon as the JPEG is written, because only the stored size is
            // needed after this.
            finalBmp.recycle()

            // Read back the actual byte length.
            cr.query(newUri, arrayOf(MediaStore.Images.Media.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst()) writtenBytes = c.getLong(0)
            }
            // Example: 5,000,000 − 1,200,000 = 3,800,000 bytes saved. A new file larger than the
            // original reports 0, and if the size query returns no row, the whole original size is
            // reported.
            val savedBytes = (candidate.sizeBytes - writtenBytes).coerceAtLeast(0L)
            // The original stays untouched; the caller gets the new copy's Uri.
            newUri to savedBytes
        } catch (t: Throwable) {
            // In this path a row inserted before the failure is left in place.
            AppLogger.w(AppLogger.Category.CLEANER, "Squeeze photo failed: ${t.message}")
            null to 0L
        }
    }

    // ===== Internal helpers =====

    /** 64-bit perceptual hash: 8×8 grid of horizontal-neighbour luma comparisons on a 9×8 scaled copy. */
    private fun computeDHash(bmp: Bitmap): Long {
        // A 9-pixel width gives 8 left/right comparisons per row, and 8 rows give 64 bits, one for
        // each bit of the Long.
        val small = Bitmap.createScaledBitmap(bmp, 9, 8, true)
        var hash = 0L
        var bit = 0
        for (y in 0..7) for (x in 0..7) {
            val left = luma(small.getPixel(x, y))
            val right = luma(small.getPixel(x + 1, y))
            // Bit index y·8+x is set when the left pixel is brighter; row 7, column 7 sets bit 63,
            // the sign bit.
            if (left > right) hash = hash or (1L shl bit)
            bit++
        }
        small.recycle()
        return hash
    }

    /** Returns (Laplacian variance, image luma stddev). */
    private fun computeSharpnessAndStdDev(bmp: Bitmap): Pair<Double, Double> {
        // One pass fills the luma array and the sum, a second pass gives the population variance,
        // and a third pass applies the Laplacian to interior pixels.
        val w = bmp.width
        val h = bmp.height
        val lumas = DoubleArray(w * h)
        var sum = 0.0
        for (y in 0 until h) for (x in 0 until w) {
            val l = luma(bmp.getPixel(x, y)).toDouble()
            lumas[y * w + x] = l
            sum += l
        }
        val mean = sum / lumas.size
        var varSum = 0.0
        for (v in lumas) {
            val d = v - mean
            varSum += d * d
        }
        // This divides by N, so it is the population standard deviation.
        val stdDev = sqrt(varSum / lumas.size)

        // Variance of Laplacian: classic focus metric. Higher = sharper.
        var lapSum = 0.0
        var lapSqSum = 0.0
        var lapCount = 0
        // Only interior pixels are used because the 4-neighbour kernel needs all four neighbours;
        // a bitmap under 3 px in either dimension gives lapCount 0 and a variance of 0.
        for (y in 1 until h - 1) for (x in 1 until w - 1) {
            val c = lumas[y * w + x]
            // A flat area gives 0. For example, a centre of 100 with four neighbours of 120 gives
            // 480 − 400 = 80.
            val lap = lumas[(y - 1) * w + x] + lumas[(y + 1) * w + x] +
                lumas[y * w + (x - 1)] + lumas[y * w + (x + 1)] - 4.0 * c
            lapSum += lap
            lapSqSum += lap * lap
            lapCount++
        }
        val lapMean = if (lapCount > 0) lapSum / lapCount else 0.0
        // The variance is computed as mean of squares minus squared mean, in one accumulation
        // pass.
        val lapVar = if (lapCount > 0) (lapSqSum / lapCount - lapMean * lapMean) else 0.0
        return lapVar to stdDev
    }

    /**
     * Integer weights 299/587/114 over 1000, with alpha ignored. Pure white gives 255, and pure
     * red gives 255·299/1000 = 76.
     */
    private fun luma(rgb: Int): Int {
        val r = (rgb shr 16) and 0xFF
        val g = (rgb shr 8) and 0xFF
        val b = rgb and 0xFF
        return (r * 299 + g * 587 + b * 114) / 1000
    }

    /**
     * XOR leaves a 1 where the hashes differ, and bitCount counts those bits, so the result is
     * between 0 and 64.
     */
    private fun hammingDistance(a: Long, b: Long): Int = java.lang.Long.bitCount(a xor b)
}
