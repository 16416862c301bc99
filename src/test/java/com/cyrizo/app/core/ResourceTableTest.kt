/*
 * Runs under Robolectric with a plain Application, so only the resource table and the layout
 * inflater are exercised. The first test turns each id into its resource name or value, and the
 * second inflates the widget layout and looks up its child views by id. Both tests read the same
 * application context and share no other state, so they can run in any order.
 */
package com.cyrizo.app.core

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.view.LayoutInflater
import androidx.test.core.app.ApplicationProvider
import com.cyrizo.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The resource table answers the committed R.java's ids (public.xml pins them). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ResourceTableTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun committedIdsResolveToTheirNamedResources() {
        val res = context.resources
        assertEquals("CyriZo", res.getString(R.string.app_name))
        // getResourceName returns "package:type/name", so cutting at the first colon compares only
        // "type/name" and the check does not depend on the package prefix.
        assertEquals("style/Theme.CyriZo", res.getResourceName(R.style.Theme_CyriZo).substringAfter(':'))
        assertEquals("drawable/badge_dot_red", res.getResourceName(R.drawable.badge_dot_red).substringAfter(':'))
        assertEquals("drawable/cyrizo_emblem_yellow", res.getResourceName(R.drawable.cyrizo_emblem_yellow).substringAfter(':'))
        assertEquals("mipmap/ic_launcher_white", res.getResourceName(R.mipmap.ic_launcher_white).substringAfter(':'))
        assertEquals("xml/widget_status_info", res.getResourceName(R.xml.widget_status_info).substringAfter(':'))
        // This checks that the resource loads as a bitmap image and not as some other drawable
        // type. Merely finding the id is not enough to pass.
        assertTrue(res.getDrawable(R.drawable.ic_feat_watchdog_green, null) is BitmapDrawable)
    }

    @Test
    fun widgetLayoutHoldsTheViewsTheWidgetBinds() {
        // With a null parent nothing is attached and the root's own layout params are dropped. The
        // cast throws ClassCastException if the layout's root is not a ViewGroup.
        val root = LayoutInflater.from(context).inflate(R.layout.widget_status_icon, null) as ViewGroup
        assertEquals(R.id.widget_root, root.id)
        assertNotNull(root.findViewById<View>(R.id.widget_emblem))
        assertNotNull(root.findViewById<View>(R.id.widget_badge))
        // The label must be a TextView and not just any view, so text can be set on it.
        assertTrue(root.findViewById<View>(R.id.widget_label) is TextView)
    }
}
