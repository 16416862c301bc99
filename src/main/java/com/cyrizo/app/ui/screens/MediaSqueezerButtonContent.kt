/*
 * Lays out a button's content as an icon, a gap and a label. The label reads two shared states: it
 * shows busy text while squeezing runs, and otherwise how many candidates a squeeze will cover.
 */
package com.cyrizo.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.cleaner.SqueezeCandidate

@Composable
internal fun RowScope.MediaSqueezerButtonContent(
    squeezing: MutableState<Boolean>,
    candidates: MutableState<List<SqueezeCandidate>>,
) {
    Icon(Icons.Rounded.AutoAwesome, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    val isSqueezing by squeezing
    val currentCandidates by candidates
    // The count is capped at 20 to match squeezeAndTrash, so 35 candidates shows 20 and 7 shows 7.
    Text(
        if (isSqueezing) "Squeezing..." else "Squeeze All (${currentCandidates.take(20).size} Largest)"
    )
}
