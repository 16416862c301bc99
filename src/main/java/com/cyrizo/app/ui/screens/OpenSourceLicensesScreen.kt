/*
 * Shows a scrolling screen of fixed license notices: a summary line naming build dependencies,
 * then four license excerpts, each in its own lazy list item. Nothing is loaded or computed, since
 * every notice is a hard-coded string.
 */
package com.cyrizo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrizo.app.ui.theme.OneUiDimens

/**
 * The caller's modifier comes first and fillMaxSize is chained after it, so the list always claims
 * all the space it is offered.
 */
@Composable
fun OpenSourceLicensesScreen(modifier: Modifier = Modifier) {
    // The shared horizontal padding value is applied to all four sides, and 12 dp separates
    // neighbouring notices.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(OneUiDimens.screenHorizontalPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The summary uses bodyMedium so it stands above the license excerpts, which all use
        // bodySmall.
        item {
            Text(
                text = "Build-time OSS foundations: Jetpack Compose, ExampleLib, Coil, and Firebase SDKs (see build.gradle.kts).",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        item {
            Text(
                text = "Apache-2.0 (e.g., AndroidX): The software is provided 'AS IS', without warranty of any kind, express or implied.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        item {
            Text(
                text = "MIT (e.g., ExampleLib, Firebase BoM): Permission is hereby granted, free of charge, to any person obtaining a copy; the software is provided 'AS IS'.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The ellipses belong to the string itself, so the screen shows only a shortened excerpt
        // of this license.
        item {
            Text(
                text = "GPL-2.0 with Classpath Exception (Linux kernel verification): This program is free software; you can redistribute it and/or modify it under the terms of the GNU General Public License... However, as a special exception, the copyright holders give permission to link the code of portions of this program with the OpenSSL library...",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        item {
            Text(
                text = "Commons Attribution Share-Alike (CC-BY-SA) 4.0: This work is licensed under a Creative Commons Attribution-ShareAlike 4.0 International License. You must provide attribution. Derivatives must be distributed under the same license.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
