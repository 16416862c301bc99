package com.cyrizo.app.ui.screens

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.InsertDriveFile
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.cyrizo.app.core.cleaner.ScannedMediaFile
import com.cyrizo.app.ui.components.OneUiCard
import com.cyrizo.app.ui.components.formatBytes
import com.cyrizo.app.ui.theme.OneUiColors
import com.cyrizo.app.ui.theme.OneUiDimens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

// Swipe through media files one card at a time, queueing unwanted ones for the system trash.
@Composable
fun QuickSwipeScreen(
    onStatusMessage: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Android 13 split storage reads into per-media permissions; older versions use the single
    // external-storage read permission.
    val neededPerms = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    // Any single granted permission counts. On Android 13+, having only images or only video still
    // unlocks the deck.
    var hasPermission by remember {
        mutableStateOf(neededPerms.any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        })
    }

    var deck by remember { mutableStateOf(emptyList<ScannedMediaFile>()) }
    var currentIndex by remember { mutableIntStateOf(0) }
    var trashQueue by remember { mutableStateOf(emptyList<ScannedMediaFile>()) }
    // One entry per decision, in swipe order. Only this list drives undo.
    var swipeHistory by remember { mutableStateOf(emptyList<Boolean>()) } // true = trash
    var dragOffsetX by remember { mutableFloatStateOf(0f) }
    var isScanning by remember { mutableStateOf(false) }
    var feedbackBanner by remember { mutableStateOf<Pair<String, Color>?>(null) }
    var currentThumb by remember { mutableStateOf<Bitmap?>(null) }

    // Replaces the whole session. Deck, position, queue and history are reset together so undo can
    // never reach files from an earlier scan. isScanning hides the deck while the scan runs.
    fun loadDeck() {
        scope.launch {
            isScanning = true
            val normalScanner = DeepScanner(context)
            // Build the swipe deck from the largest scanned files
            val allFiles = normalScanner.scanStorage()
                .filter { it.sizeBytes >= 800 * 1024L }
                .sortedByDescending { it.sizeBytes }
                .take(50)

            deck = allFiles
            currentIndex = 0
            trashQueue = emptyList()
            swipeHistory = emptyList()
            dragOffsetX = 0f
            isScanning = false
        }
    }

    // Each call advances one card and appends one history entry. Undo depends on this pairing:
    // swipeHistory length always equals the number of cards passed since the last load. A null
    // current file returns before any state changes, so extra taps at the end have no effect.
    fun recordDecision(toTrash: Boolean) {
        val file = deck.getOrNull(currentIndex) ?: return
        if (toTrash) {
            trashQueue = trashQueue + file
            feedbackBanner = "Queued for Trash" to OneUiColors.statusCritical
        } else {
            feedbackBanner = "Kept" to OneUiColors.statusNominal
        }
        swipeHistory = swipeHistory + toTrash
        currentIndex += 1
        dragOffsetX = 0f
    }

    // Reverses only the latest decision. Files are appended to trashQueue in the same order as the
    // true entries in swipeHistory, so dropping the last queued file removes exactly the one that
    // swipe added. Undo after the deck is complete brings the final card back.
    fun undoLastSwipe() {
        if (swipeHistory.isEmpty()) return
        val lastWasTrash = swipeHistory.last()
        swipeHistory = swipeHistory.dropLast(1)
        if (lastWasTrash) trashQueue = trashQueue.dropLast(1)
        // Clamped at zero. With a non-empty history the index is always at least 1 here, so the
        // clamp only guards the lower bound.
        currentIndex = (currentIndex - 1).coerceAtLeast(0)
        dragOffsetX = 0f
    }

    val permLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        hasPermission = res.values.any { it }
        // Any granted entry in the result is enough, matching the initial check.
        if (hasPermission) loadDeck()
    }

    val trashLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The count is read before the queue is cleared; in the opposite order the message
            // would always report 0.
            onStatusMessage("Moved ${trashQueue.size} file(s) to Trash.")
            trashQueue = emptyList()
            loadDeck()
        } else {
            onStatusMessage("Trash request was cancelled.")
        }
    }

    // Also runs on first composition, so a permission granted earlier loads the deck right away
    // without asking again.
    LaunchedEffect(hasPermission) {
        if (hasPermission) loadDeck()
    }

    // Null once currentIndex reaches deck.size, which switches the screen to the completion card
    // and hides the Trash and Keep buttons.
    val currentFile = deck.getOrNull(currentIndex)

    // Keyed on the file URI, so each new card restarts the load. The old thumbnail is cleared
    // first so the previous card's image never shows under the new name. If the card changes
    // mid-load, the effect is cancelled and withContext drops the stale bitmap instead of
    // assigning it.
    LaunchedEffect(currentFile?.uri) {
        currentThumb = null
        val cf = currentFile ?: return@LaunchedEffect
        currentThumb = withContext(Dispatchers.IO) {
            loadThumbnail(context, cf)
        }
    }

    // Hides the banner after 650 ms. Setting a new value restarts the effect and its timer.
    LaunchedEffect(feedbackBanner) {
        if (feedbackBanner != null) {
            delay(650)
            feedbackBanner = null
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(OneUiDimens.screenHorizontalPadding),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        if (!hasPermission) {
            OneUiCard {
                Text(
                    text = "Media Access Needed",
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "Grant media access to swipe through large photos, screenshots, and videos. " +
                        "Nothing is deleted until you confirm Move to Trash.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = { permLauncher.launch(neededPerms) },
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Text("Grant Access")
                }
            }
        } else if (isScanning) {
            OneUiCard {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    text = "Indexing large media and screenshots...",
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = "Building a quick-swipe queue now.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            val topFile = currentFile
            
            // Header metrics & Undo
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // currentIndex is zero-based, so the first card shows "1 of 50" for a full deck.
                val progressText = if (topFile != null) {
                    "${currentIndex + 1} of ${deck.size}"
                } else {
                    "Deck Complete"
                }
                Text(
                    text = progressText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleMedium,
                )
                TextButton(
                    onClick = { undoLastSwipe() },
                    enabled = swipeHistory.isNotEmpty(),
                ) {
                    Text("Undo")
                }
            }

            // The Core Card Deck Swiper
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                if (topFile != null) {
                    // A video is detected by mime type or by one of three file extensions, so the
                    // play overlay still shows when the mime type is generic.
                    val isVideoFile = topFile.mimeType.startsWith("video/") || 
                                      topFile.displayName.endsWith(".mp4", ignoreCase = true) || 
                                      topFile.displayName.endsWith(".mkv", ignoreCase = true) || 
                                      topFile.displayName.endsWith(".mov", ignoreCase = true)

                    // Border color follows the swipe direction
                    val borderColor = when {
                        // Border tinting starts at 60 px, before the 150 px commit threshold, so
                        // the user sees the direction before it takes effect.
                        dragOffsetX < -60f -> OneUiColors.statusCritical
                        dragOffsetX > 60f -> OneUiColors.statusNominal
                        else -> MaterialTheme.colorScheme.outlineVariant
                    }

                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .offset { IntOffset(dragOffsetX.roundToInt(), 0) }
                            .clickable {
                                openUri(context, topFile.uri, topFile.mimeType)
                                onStatusMessage(
                                    if (topFile.mimeType.startsWith("video/")) "Fetching media stream..." else "Launching image reviewer..."
                                )
                            }
                            .pointerInput(currentIndex) {
                                detectHorizontalDragGestures(
                                    onDragEnd = {
                                        if (dragOffsetX < -150f) {
                                            recordDecision(toTrash = true)
                                        } else if (dragOffsetX > 150f) {
                                            recordDecision(toTrash = false)
                                        } else {
                                            // Snap back to center
                                            dragOffsetX = 0f
                                        }
                                    },
                                    onDragCancel = { dragOffsetX = 0f },
                                    onHorizontalDrag = { _, dragAmount ->
                                        dragOffsetX += dragAmount
                                    }
                                )
                            },
                        shape = RoundedCornerShape(26.dp),
                        color = MaterialTheme.colorScheme.surface,
                        border = BorderStroke(2.dp, borderColor),
                    ) {
                        Column(
                            modifier = Modifier.padding(20.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(210.dp)
                                    .clip(RoundedCornerShape(18.dp))
                                    .background(Color(0xFF0A0D14)),
                                contentAlignment = Alignment.Center,
                            ) {
                                val thumb = currentThumb
                                if (thumb != null) {
                                    Image(
                                        bitmap = thumb.asImageBitmap(),
                                        contentDescription = topFile.displayName,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop,
                                    )
                                } else {
                                    Icon(
                                        imageVector = Icons.Rounded.InsertDriveFile,
                                        contentDescription = null,
                                        modifier = Modifier.size(64.dp),
                                        tint = MaterialTheme.colorScheme.primary,
                                    )
                                }

                                if (isVideoFile) {
                                    // Semi-transparent play button overlay
                                    Box(
                                        modifier = Modifier
                                            .size(56.dp)
                                            .clip(CircleShape)
                                            .background(Color.Black.copy(alpha = 0.62f)),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Icon(
                                            imageVector = Icons.Rounded.PlayArrow,
                                            contentDescription = "Tap to Play Video",
                                            modifier = Modifier.size(34.dp),
                                            tint = Color.White
                                        )
                                    }
                                }

                                // Swipe indicator badges
                                if (dragOffsetX < -55f || dragOffsetX > 55f) {
                                    val badgeText = if (dragOffsetX < 0f) "\u2715  TRASH" else "\u2713  KEEP"
                                    val badgeColor = if (dragOffsetX < 0f) OneUiColors.statusCritical else OneUiColors.statusNominal
                                    Box(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(12.dp))
                                            .background(badgeColor.copy(alpha = 0.9f))
                                            .padding(horizontal = 16.dp, vertical = 8.dp),
                                        contentAlignment = Alignment.TopStart
                                    ) {
                                        Text(
                                            text = badgeText,
                                            color = Color.White,
                                            fontSize = 18.sp,
                                            fontWeight = FontWeight.ExtraBold
                                        )
                                    }
                                }
                            }

                            Spacer(Modifier.height(14.dp))

                            Text(
                                text = topFile.displayName,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.titleLarge,
                            )
                            Spacer(Modifier.height(6.dp))
                            Text(
                                text = formatBytes(topFile.sizeBytes),
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.headlineMedium,
                            )

                            Spacer(Modifier.height(4.dp))
                            Text(
                                text = "${topFile.relativePath} \u2022 Tap card to ${if (isVideoFile) "play video" else "preview"}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                } else {
                    OneUiCard {
                        Text(
                            text = "All Done!",
                            style = MaterialTheme.typography.titleLarge,
                            color = OneUiColors.statusNominal,
                        )
                        Spacer(Modifier.height(6.dp))
                        // The totals cover only files still queued, after any undos.
                        val total = trashQueue.size
                        val totalBytes = trashQueue.sumOf { it.sizeBytes }
                        Text(
                            text = "Queued $total file(s) (${formatBytes(totalBytes)}) for Android's safe 30-day Trash.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }

                // Flash overlay feedback
                feedbackBanner?.let { (text, color) ->
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 8.dp),
                        shape = RoundedCornerShape(50),
                        color = color,
                        shadowElevation = 6.dp,
                    ) {
                        Text(
                            text = text,
                            modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                    }
                }
            }

            // Buttons and queue footer layout
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (topFile != null) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Button(
                            onClick = {
                                recordDecision(toTrash = true)
                            },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = OneUiColors.statusCritical),
                        ) {
                            Text("Trash")
                        }
                        Button(
                            onClick = {
                                recordDecision(toTrash = false)
                            },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = OneUiColors.statusNominal),
                        ) {
                            Text("Keep")
                        }
                    }
                }

                if (trashQueue.isNotEmpty()) {
                    // Recomputed on every composition, so the label follows undos and new swipes.
                    val totalBytes = trashQueue.sumOf { it.sizeBytes }
                    Button(
                        onClick = {
                            val uris = trashQueue.map { it.uri }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                // Asks the system to mark the queued URIs as trashed rather than
                                // delete them. The user's answer arrives in trashLauncher, and
                                // nothing is cleared until then.
                                val request = MediaStore.createTrashRequest(context.contentResolver, uris, true)
                                trashLauncher.launch(IntentSenderRequest.Builder(request.intentSender).build())
                            } else {
                                // No system trash before Android 11, so the files are deleted directly
                                var removed = 0
                                uris.forEach { uri ->
                                    try {
                                        removed += context.contentResolver.delete(uri, null, null)
                                    } catch (_: Exception) {
                                    }
                                }
                                onStatusMessage("Removed $removed file(s).")
                                // The queue is cleared whether or not each delete succeeded, and
                                // the deck is rescanned.
                                trashQueue = emptyList()
                                loadDeck()
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                    ) {
                        Text("Move ${trashQueue.size} Queued to 30-Day Trash (${formatBytes(totalBytes)})")
                    }
                }
            }
        }
    }
}
