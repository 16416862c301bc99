/*
 * Checks that TierManager.init restores the tier kept in device-protected preferences, and that a
 * stored name that matches no CyriZoTier leaves activeTier at FREE.
 */
package com.cyrizo.app.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.cyrizo.app.core.tier.CyriZoTier
import com.cyrizo.app.core.tier.TierManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TierManagerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun setTierSurvivesInit() {
        // setTier runs before init, so init has to read the stored tier back rather than reset it.
        TierManager.setTier(context, CyriZoTier.PRO)
        TierManager.init(context)
        assertEquals(CyriZoTier.PRO, TierManager.activeTier.value)
    }

    @Test
    fun unknownStoredNameFallsBackToFree() {
        // This writes straight into the store that the test expects TierManager to read. commit()
        // is synchronous, so the value is on disk before init runs.
        context.createDeviceProtectedStorageContext()
            .getSharedPreferences("cyrizo_tier", Context.MODE_PRIVATE)
            .edit().putString("active_tier", "PLATINUM").commit()
        TierManager.init(context)
        assertEquals(CyriZoTier.FREE, TierManager.activeTier.value)
    }
}
