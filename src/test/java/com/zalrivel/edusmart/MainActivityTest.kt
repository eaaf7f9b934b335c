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

    @Test
    fun progressShowsBarUntilComplete() {
        val activity = launch()
        val bar = activity.findViewById<ProgressBar>(R.id.loading)!!
        val chrome = shadowOf(activity.webview).webChromeClient
        chrome.onProgressChanged(activity.webview, 40)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(40, bar.progress)
        chrome.onProgressChanged(activity.webview, 100)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun pullReloadsCurrentPageAndIsEnabledOnlyAtTop() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!
        activity.webview.loadUrl("https://portal.example/jadwal")
        assertNull(shadowOf(activity.webview).lastAdditionalHttpHeaders)
        swipe.isRefreshing = true
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        assertFalse(swipe.isRefreshing)
        assertEquals("https://portal.example/jadwal", shadowOf(activity.webview).lastLoadedUrl)
        assertEquals(emptyMap<String, String>(), shadowOf(activity.webview).lastAdditionalHttpHeaders) // reloaded

        // As the view root does on the frame after a scroll; Robolectric draws no frames.
        fun scrollTo(y: Int) {
            activity.webview.scrollTo(0, y)
            ReflectionHelpers.callInstanceMethod<Unit>(swipe.viewTreeObserver, "dispatchOnScrollChanged")
        }
        scrollTo(300)
        assertFalse(swipe.isEnabled)
        scrollTo(0)
        assertTrue(swipe.isEnabled)

        controller.pause().stop()
        scrollTo(300)
        assertTrue(swipe.isEnabled)
    }

    @Test
    fun portalLinksStayInsideAndOthersOpenOutside() {
        val activity = launch()
        val client = shadowOf(activity.webview).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "HTTPS://Portal.Example/nilai"))
        assertEquals("HTTPS://Portal.Example/nilai", shadowOf(activity.webview).lastLoadedUrl)

        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "http://portal.example/nilai"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("http://portal.example/nilai", started.dataString)
        assertEquals("HTTPS://Portal.Example/nilai", shadowOf(activity.webview).lastLoadedUrl)

        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "whatsapp://send?text=hi"))
        assertTrue(ShadowLog.getLogsForTag("TAG").any { it.msg == "No activity to open whatsapp://send?text=hi" })
        assertFalse(activity.isFinishing)
    }

    @Test
    fun pageStartWithoutLocationPermissionAsksForIt() {
        val activity = launch()
        shadowOf(activity.webview).webViewClient.onPageStarted(activity.webview, "https://portal.example/absen-wfo", null)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(MainActivity.LOCATION_PERMISSION_REQUEST, request.requestCode)
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            request.requestedPermissions.toList()
        )
        assertEquals(View.GONE, activity.fab.visibility)
    }

    @Test
    fun attendancePageShowsLocateButtonAndOtherPagesHideIt() {
        grantLocation()
        val activity = launch()
        val client = shadowOf(activity.webview).webViewClient
        client.onPageStarted(activity.webview, "https://portal.example/perjalanan-dinas-upload-foto-index", null)
        assertEquals(View.VISIBLE, activity.fab.visibility)
        assertNull(latestAlert())
        client.onPageStarted(activity.webview, "https://portal.example/beranda", null)
        assertEquals(View.GONE, activity.fab.visibility)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun attendancePageWarnsWhenLocationIsOff() {
        grantLocation()
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val activity = launch()
        val client = shadowOf(activity.webview).webViewClient
        shadowOf(activity.webview).pushEntryToHistory("https://portal.example/")
        shadowOf(activity.webview).pushEntryToHistory("https://portal.example/absen-wfo")

        client.onPageStarted(activity.webview, "https://portal.example/absen-wfo", null)
        val dialog = latestAlert()!!
        assertEquals("Layanan Lokasi Mati", dialog.title)
        dialog.click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        client.onPageStarted(activity.webview, "https://portal.example/absen-wfo", null)
        latestAlert()!!.click(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(1, shadowOf(activity.webview).goBackInvocations)
    }

    @Test
    fun attendancePageWarnsOfMockLocation() {
        grantLocation()
        @Suppress("DEPRECATION")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION, "1")
        val activity = launch()
        shadowOf(activity.webview).webViewClient.onPageStarted(activity.webview, "https://portal.example/absen-wfo", null)
        val dialog = latestAlert()!!
        assertEquals("Fake GPS Aktif", dialog.title)
        dialog.click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun geolocationIsGrantedOnlyToPortalOrigins() {
        val activity = launch()
        val chrome = shadowOf(activity.webview).webChromeClient
        val answers = mutableListOf<Pair<Boolean, Boolean>>()
        for (origin in listOf("https://portal.example", "https://elsewhere.example", null)) {
            chrome.onGeolocationPermissionsShowPrompt(origin) { o, allow, retain ->
                assertEquals(origin, o)
                answers += allow to retain
            }
        }
        assertEquals(listOf(true to false, false to false, false to false), answers)
    }

    @Test
    fun finishedClosingPageClosesTwoSecondsLater() {
        val activity = launch()
        val client = shadowOf(activity.webview).webViewClient
        client.onPageFinished(activity.webview, "https://portal.example/beranda")
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        assertFalse(activity.isFinishing)

        client.onPageFinished(activity.webview, "https://portal.example/absen-selesai")
        shadowOf(Looper.getMainLooper()).idleFor(1900, TimeUnit.MILLISECONDS)
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backGoesBackInHistoryThenAsksBeforeClosing() {
        val activity = launch()
        shadowOf(activity.webview).pushEntryToHistory("https://portal.example/")
        shadowOf(activity.webview).pushEntryToHistory("https://portal.example/jadwal")
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webview).goBackInvocations)
        assertNull(latestAlert())

        activity.onBackPressed()
        val dialog = latestAlert()!!
        assertEquals("Tutup Aplikasi", dialog.title)
        dialog.click(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        latestAlert()!!.click(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }
}
