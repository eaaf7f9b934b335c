package com.zalrivel.edusmart

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.LocationManager
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.WebChromeClient
import cn.pedant.SweetAlert.SweetAlertDialog
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import java.io.File
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Launches MainActivity from the launcher intent, as Android starts the app. */
    private fun launch(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun grantLocation() =
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val MainActivity.webview get() = findViewById<WebView>(R.id.webview)!!
    private val MainActivity.fab get() = findViewById<View>(R.id.fabFocus)!!

    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog?

    private val AlertDialog.title get() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    private fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        idle()
    }

    @Test
    fun startLoadsPortalWithScriptsAndHidesLocateButton() {
        val activity = launch()
        val webview = activity.webview
        assertEquals("https://portal.example/", shadowOf(webview).lastLoadedUrl)
        assertTrue(webview.settings.javaScriptEnabled)
        assertTrue(webview.settings.domStorageEnabled)
        assertEquals(View.GONE, activity.fab.visibility)
    }
}
