package com.cyrizo.app

import android.app.NotificationManager
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.cyrizo.app.core.max.engine.MaxEngineManager
import com.cyrizo.app.core.max.engine.MaxPairingService
import com.cyrizo.app.core.tier.TierManager
import com.cyrizo.app.ui.CyriZoApp
import com.cyrizo.app.ui.screens.CyriZoSplashScreen
import com.cyrizo.app.ui.screens.OnboardingPrivacyScreen
import com.cyrizo.app.ui.theme.CyriZoTheme
import com.cyrizo.app.ui.theme.CyriZoSkin

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Holds the UI flags read below: "dark_mode" defaults to true and "onboarding_done_v1"
        // defaults to false until either key is first written.
        val prefs = getSharedPreferences("cyrizo_ui", MODE_PRIVATE)

        setContent {
            // Load saved skin
            val activeSkin = remember { mutableStateOf(CyriZoSkin.loadSaved(this)) }
            val isDarkMode = remember { mutableStateOf(prefs.getBoolean("dark_mode", true)) }

            // Plain remember, not rememberSaveable, so these states reset whenever the activity is
            // recreated, and the splash shows again.
            val showSplash = remember { mutableStateOf(true) }
            val onboardingDone = remember {
                mutableStateOf(prefs.getBoolean("onboarding_done_v1", false))
            }

            val openSettingsOnStart = remember { mutableStateOf(false) }

            CyriZoTheme(skin = activeSkin.value, darkTheme = isDarkMode.value) {
                MainContent(prefs, this@MainActivity, showSplash, onboardingDone, openSettingsOnStart, activeSkin, isDarkMode)
            }
        }
    }
    override fun onResume() {
        super.onResume()
        // Clear leftover warning notifications now that the app is in the foreground.
        val nm = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
        // Cancelling an ID with nothing posted does nothing, so this is harmless on every resume.
        nm?.cancel(MaxPairingService.NOTIF_RESULT_ID)
        nm?.cancel(4201)

        // Refresh subscription tier and engine status on every foreground transition.
        TierManager.init(this)
        // Also runs on the first resume after launch, repeating the init already done in the
        // Application.
        MaxEngineManager.refreshStatus(this)
        MaxEngineManager.trySilentAutoWake(this)
    }

}

/**
 * Start sequence: the splash while showSplash is set, then the privacy disclosures until
 * "onboarding_done_v1" is written, then the app itself.
 */
@Composable
private fun MainContent(
    prefs: SharedPreferences,
    activity: ComponentActivity,
    showSplash: MutableState<Boolean>,
    onboardingDone: MutableState<Boolean>,
    openSettingsOnStart: MutableState<Boolean>,
    activeSkin: MutableState<CyriZoSkin>,
    isDarkMode: MutableState<Boolean>
) {
    // Both accept buttons record the acceptance; the first one also starts the app on
    // Settings & Support, where the permissions card is.
    val acceptOnboarding: (Boolean) -> Unit = { openSettings ->
        prefs.edit().putBoolean("onboarding_done_v1", true).apply()
        openSettingsOnStart.value = openSettings
        onboardingDone.value = true
    }
    when {
        showSplash.value -> CyriZoSplashScreen(onFinished = { showSplash.value = false })
        !onboardingDone.value -> OnboardingPrivacyScreen(
            onAcceptAndOpenPermissions = { acceptOnboarding(true) },
            onAcceptAndContinue = { acceptOnboarding(false) }
        )
        else -> CyriZoApp(
            activeSkin = activeSkin.value,
            onSelectSkin = { skin ->
                activeSkin.value = skin
                // Saves the choice and switches the launcher alias and widgets to it.
                CyriZoSkin.saveAndApply(activity, skin)
            },
            isDarkMode = isDarkMode.value,
            onSelectDarkMode = { dark ->
                isDarkMode.value = dark
                prefs.edit().putBoolean("dark_mode", dark).apply()
            },
            openSettingsInitially = openSettingsOnStart.value,
            onReplaySplash = {
                // The app comes back from the splash on its home screen, not on Settings.
                openSettingsOnStart.value = false
                showSplash.value = true
            }
        )
    }
}
