/*
 * Models every detail screen as one closed hierarchy whose base class carries the title to show.
 * Most screens are parameterless singletons with a constant title. Two screens carry data: one
 * takes its title from the caller along with a control mode, the other keeps a constant title and
 * carries a bucket.
 */
package com.cyrizo.app.ui

import com.cyrizo.app.core.apps.AppHygieneBucket
import com.cyrizo.app.ui.screens.MaxAppControlMode

/**
 * Being sealed, all subclasses are known at compile time, so a `when` over a destination can be
 * exhaustive without an else branch.
 */
sealed class DetailDestination(val title: String) {
    /**
     * Each data object is a single instance with a generated toString of its bare name, such as
     * "ProcessXRay", and equality by that instance.
     */
    data object ProcessXRay : DetailDestination("True Process X-Ray")
    data object CpuThrottleInspector : DetailDestination("CPU & RAM Plus Inspector")
    /**
     * The title is whatever screenTitle the caller passes, and equality compares both fields, so
     * the same mode with two different titles gives two unequal destinations.
     */
    data class MaxAppControl(val mode: MaxAppControlMode, val screenTitle: String) : DetailDestination(screenTitle)
    /**
     * The title is "App Hygiene" for every bucket, yet destinations with different buckets are
     * still unequal because equality compares the bucket.
     */
    data class AppHygiene(val bucket: AppHygieneBucket) : DetailDestination("App Hygiene")
    data object SupportDiagnostics : DetailDestination("Settings & Support")
    data object WatchdogSettings : DetailDestination("24/7 Watchdog")
    data object AppHistory : DetailDestination("App Forensic History")
    data object BatteryWearHealth : DetailDestination("Battery & Charge Health")
    data object CorpseFinder : DetailDestination("CorpseFinder")
	    data object QuickSwipe : DetailDestination("Quick-Swipe")
    data object SystemCleaner : DetailDestination("SystemCleaner")
    data object LargeFiles : DetailDestination("Large Files")
    data object Duplicates : DetailDestination("Duplicate Files")
    data object SmartPhotoCleanup : DetailDestination("Smart Photo Cleanup")
    data object ScheduledAutoClean : DetailDestination("Scheduled Auto-Clean")
    data object DeepStorageCorpses : DetailDestination("Deep Android/data Corpses")
    data object Exclusions : DetailDestination("Global Exclusions")
    data object CrashForensics : DetailDestination("Crash Forensics & Cache Trim")
    data object CyriZoTrash : DetailDestination("CyriZo Trash / Undelete")
    data object BrowserHub : DetailDestination("Browser Cleanup Hub")
    data object HealthTimeline : DetailDestination("Offline Health Timeline")
    data object OpenSourceLicenses : DetailDestination("About & Licenses")
    data object MediaSqueezer : DetailDestination("Media Squeezer")
}
