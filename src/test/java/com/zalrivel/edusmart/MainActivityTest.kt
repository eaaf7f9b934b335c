/*
 * Robolectric tests that drive MainActivity through its WebView client and chrome client
 * callbacks, back presses, permission grants, system settings and activity results, then check the
 * loads, dialogs, started intents and view visibility that follow. Most tests set permissions,
 * location providers or secure settings on the application before calling launch. The locate tests
 * swap in a mocked fused location client through a static mock that lasts only for the button
 * click. The file chooser tests collect every answer the page's callback receives in a list, so
 * both a missing answer and a null answer can be asserted.
 */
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
import android.os.Environment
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
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Permissions granted through this application's shadow also count for activities that were
     * launched earlier, as the locate-failure test relies on.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** Launches MainActivity from the launcher intent, as Android starts the app. */
    private fun launch(): MainActivity {
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // and the !! then fails the test.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup drives the activity through create, start, post-create and resume, and makes it
        // visible.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun grantLocation() =
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Runs the tasks already due on the paused main looper without advancing the clock, so delayed
     * posts stay pending until idleFor is called.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each of these looks the view up again on every use, and !! fails the test if the id is
     * missing.
     */
    private val MainActivity.webview get() = findViewById<WebView>(R.id.webview)!!
    private val MainActivity.fab get() = findViewById<View>(R.id.fabFocus)!!
    private val MainActivity.loading get() = findViewById<ProgressBar>(R.id.loading)!!

    /**
     * Returns null when no dialog has been shown, and throws ClassCastException if the latest
     * dialog is a SweetAlertDialog rather than an AlertDialog.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog?

    private val AlertDialog.title get() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    /**
     * Idles after the click so that work the click posts to the main looper, such as dismissing
     * the dialog or starting an activity, runs before the test asserts.
     */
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
        // The locate button starts hidden and appears only on attendance pages.
        assertEquals(View.GONE, activity.fab.visibility)
    }

    @Test
    fun progressShowsBarUntilComplete() {
        val activity = launch()
        val bar = activity.loading
        val chrome = shadowOf(activity.webview).webChromeClient
        // Any progress below 100 shows the bar with that value; 100 hides it.
        chrome.onProgressChanged(activity.webview, 40)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(40, bar.progress)
        chrome.onProgressChanged(activity.webview, 100)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun pullReloadsCurrentPageAndIsEnabledOnlyAtTop() {
        // Built without the launch intent, and the controller is kept so the lifecycle can be
        // moved to stopped further down.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!
        activity.webview.loadUrl("https://portal.example/jadwal")
        // A single-argument loadUrl records no headers, so the empty map asserted after the
        // refresh shows that a new load of the same URL happened.
        assertNull(shadowOf(activity.webview).lastAdditionalHttpHeaders)
        swipe.isRefreshing = true
        // SwipeRefreshLayout has no getter for its listener, so it is read from the private field
        // and called directly, in place of a drag gesture.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        // The refresh handler clears the spinner itself.
        assertFalse(swipe.isRefreshing)
        assertEquals("https://portal.example/jadwal", shadowOf(activity.webview).lastLoadedUrl)
        assertEquals(emptyMap<String, String>(), shadowOf(activity.webview).lastAdditionalHttpHeaders) // reloaded

        // As the view root does on the frame after a scroll; Robolectric draws no frames.
        fun scrollTo(y: Int) {
            activity.webview.scrollTo(0, y)
            ReflectionHelpers.callInstanceMethod<Unit>(swipe.viewTreeObserver, "dispatchOnScrollChanged")
        }
        scrollTo(300)
        // Any scroll away from the top turns pulling off, and a scroll back to 0 turns it on
        // again.
        assertFalse(swipe.isEnabled)
        scrollTo(0)
        assertTrue(swipe.isEnabled)

        // Once the activity is stopped, the scroll listener no longer reacts, so the switch stays
        // enabled from the scroll to 0 even at 300.
        controller.pause().stop()
        scrollTo(300)
        assertTrue(swipe.isEnabled)
    }

    @Test
    fun portalLinksStayInsideAndOthersOpenOutside() {
        val activity = launch()
        val client = shadowOf(activity.webview).webViewClient
        // Scheme and host match without regard to case, and the URL is loaded as given, keeping
        // its upper-case letters.
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "HTTPS://Portal.Example/nilai"))
        assertEquals("HTTPS://Portal.Example/nilai", shadowOf(activity.webview).lastLoadedUrl)

        // The same host over http does not count as the portal, so it opens in another app while
        // the web view keeps its last page.
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "http://portal.example/nilai"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("http://portal.example/nilai", started.dataString)
        assertEquals("HTTPS://Portal.Example/nilai", shadowOf(activity.webview).lastLoadedUrl)

        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, so the whatsapp link goes down the activity's logging path
        // under tag "TAG" without finishing it.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "whatsapp://send?text=hi"))
        assertTrue(ShadowLog.getLogsForTag("TAG").any { it.msg == "No activity to open whatsapp://send?text=hi" })
        assertFalse(activity.isFinishing)
    }

    @Test
    fun pageStartWithoutLocationPermissionAsksForIt() {
        val activity = launch()
        // Without location permission, an attendance page asks for both fine and coarse location
        // under LOCATION_PERMISSION_REQUEST and leaves the locate button hidden.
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
        // With permission already granted, an attendance page shows the button and no warning
        // dialog, and no permission request is made for either page.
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
        // Both providers are switched off before launch, so the attendance page shows the
        // location-off warning.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val activity = launch()
        val client = shadowOf(activity.webview).webViewClient
        // Two history entries give the web view a page to go back to when the warning is
        // dismissed.
        shadowOf(activity.webview).pushEntryToHistory("https://portal.example/")
        shadowOf(activity.webview).pushEntryToHistory("https://portal.example/absen-wfo")

        client.onPageStarted(activity.webview, "https://portal.example/absen-wfo", null)
        val dialog = latestAlert()!!
        assertEquals("Layanan Lokasi Mati", dialog.title)
        dialog.click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // Each start of the attendance page shows the warning again; its negative button goes back
        // exactly once in history.
        client.onPageStarted(activity.webview, "https://portal.example/absen-wfo", null)
        latestAlert()!!.click(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(1, shadowOf(activity.webview).goBackInvocations)
    }

    @Test
    fun attendancePageWarnsOfMockLocation() {
        grantLocation()
        // Setting the deprecated mock-location flag to "1" is what makes the attendance page show
        // the fake GPS warning, whose positive button opens the developer settings.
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
        // Three origins are asked in turn, the last of them null, and each answer is recorded as
        // an allow and retain pair.
        for (origin in listOf("https://portal.example", "https://elsewhere.example", null)) {
            chrome.onGeolocationPermissionsShowPrompt(origin) { o, allow, retain ->
                assertEquals(origin, o)
                answers += allow to retain
            }
        }
        // Only the portal origin is allowed, and none of the three grants is retained.
        assertEquals(listOf(true to false, false to false, false to false), answers)
    }

    @Test
    fun finishedClosingPageClosesTwoSecondsLater() {
        val activity = launch()
        val client = shadowOf(activity.webview).webViewClient
        client.onPageFinished(activity.webview, "https://portal.example/beranda")
        // Any other finished page leaves the activity open, even after 3 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        assertFalse(activity.isFinishing)

        // The closing page finishes after 2000 ms: at 1900 ms the activity is still open, and 100
        // ms later it is finishing.
        client.onPageFinished(activity.webview, "https://portal.example/absen-selesai")
        shadowOf(Looper.getMainLooper()).idleFor(1900, TimeUnit.MILLISECONDS)
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backGoesBackInHistoryThenAsksBeforeClosing() {
        val activity = launch()
        // Two history entries let the first back press go back once instead of asking.
        shadowOf(activity.webview).pushEntryToHistory("https://portal.example/")
        shadowOf(activity.webview).pushEntryToHistory("https://portal.example/jadwal")
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webview).goBackInvocations)
        assertNull(latestAlert())

        // After that goBack there is nothing left to go back to, so back now shows the close
        // dialog; its negative button keeps the activity open and its positive button finishes it.
        activity.onBackPressed()
        val dialog = latestAlert()!!
        assertEquals("Tutup Aplikasi", dialog.title)
        dialog.click(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        latestAlert()!!.click(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    /** Clicks the locate button with Play services' fused location answering [answer]. */
    private fun locate(activity: MainActivity, answer: Task<Location?>) {
        val client = mock(FusedLocationProviderClient::class.java)
        // The mocked client hands back the prepared task for every lastLocation request.
        `when`(client.lastLocation).thenReturn(answer)
        // The static mock is closed when use ends, so the activity gets the mocked client only if
        // it asks LocationServices for one during the click.
        mockStatic(LocationServices::class.java).use {
            it.`when`<FusedLocationProviderClient> { LocationServices.getFusedLocationProviderClient(activity) }.thenReturn(client)
            activity.fab.performClick()
        }
        // Listeners on the completed task are delivered on the main thread, so idling lets the
        // activity react to the answer.
        idle()
    }

    @Test
    fun locateButtonConfirmsTheLocation() {
        grantLocation()
        val activity = launch()
        // A location from the GPS provider, with its default coordinates, leads to the success
        // dialog and hides the loading bar.
        locate(activity, Tasks.forResult(Location(LocationManager.GPS_PROVIDER)))
        val dialog = ShadowDialog.getLatestDialog() as SweetAlertDialog
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, dialog.alertType)
        assertEquals("Lokasi berhasil disesuaikan", dialog.titleText)
        assertEquals(View.GONE, activity.loading.visibility)
    }

    @Test
    fun locateButtonFailsWithoutPermissionLocationOrService() {
        val activity = launch()
        // Without permission, the click shows the loading bar but no dialog.
        activity.fab.performClick()
        assertEquals(View.VISIBLE, activity.loading.visibility)
        assertNull(ShadowDialog.getLatestDialog())

        grantLocation()
        // A null location shows no dialog and leaves the loading bar visible.
        locate(activity, Tasks.forResult(null))
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(View.VISIBLE, activity.loading.visibility)

        // A failed task shows the error dialog, and its confirm button colour is checked as well.
        locate(activity, Tasks.forException(ApiException(Status.RESULT_INTERNAL_ERROR)))
        val dialog = ShadowDialog.getLatestDialog() as SweetAlertDialog
        assertEquals(SweetAlertDialog.ERROR_TYPE, dialog.alertType)
        assertEquals("Lokasi gagal disesuaikan", dialog.titleText)
        assertEquals(Color.parseColor("#C73E1D"), dialog.confirmButtonBackgroundColor)
    }

    /**
     * The mocked chooser parameters return Mockito's defaults for every call.
     */
    private val params = mock(WebChromeClient.FileChooserParams::class.java)

    /** Opens the page's file chooser; answers land in [answers]; returns the chooser that was started. */
    private fun choose(activity: MainActivity, answers: MutableList<List<Uri>?>): Intent? {
        // The callback appends the received URIs as a list, or null when the page gets no file.
        val shown = shadowOf(activity.webview).webChromeClient
            .onShowFileChooser(activity.webview, { answers += it?.toList() }, params)
        // Reading nextStartedActivityForResult removes that entry, so each call sees only the
        // chooser it started.
        return if (shown) shadowOf(activity).nextStartedActivityForResult.intent else null
    }

    /**
     * These unwrap the intent the chooser wraps and its extra initial intents; !! fails when the
     * chooser lacks them.
     */
    private fun Intent.content() = getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    private fun Intent.initial() = getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!

    @Test
    fun uploadWithoutCameraPermissionAsksForIt() {
        val answers = mutableListOf<List<Uri>?>()
        val activity = launch()
        // Without camera permission no chooser is started, the camera permission is requested, and
        // the callback is left unanswered.
        assertNull(choose(activity, answers))
        assertEquals(MainActivity.CAMERA_PERMISSION_REQUEST, shadowOf(activity).lastRequestedPermission.requestCode)
        assertEquals(emptyList<List<Uri>?>(), answers)
    }

    @Test
    fun uploadOffersCameraAndReturnsPickedOrCapturedFile() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // On a device the public Pictures folder lies in external storage; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        // Registering a camera app lets the capture intent resolve, so the chooser offers it as
        // its one extra choice.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "Camera" } })
        val answers = mutableListOf<List<Uri>?>()
        val activity = launch()

        val chooser = choose(activity, answers)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Pilih Tindakan", chooser.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.content().action)
        assertEquals("*/*", chooser.content().type)
        assertTrue(chooser.content().hasCategory(Intent.CATEGORY_OPENABLE))
        // Exactly one extra intent is offered, and it is the camera.
        val camera = chooser.initial().single()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("content", photo.scheme) // a file: URI may not leave the app
        assertTrue(photo.path!!.endsWith(".jpg"))

        val picked = Uri.parse("content://media/external/images/1")
        // A result with data answers the callback with just that URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(listOf(picked)), answers)

        val second = choose(activity, answers)!!
        val secondPhoto = second.initial().single().getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
        // A successful result with no data stands for the captured photo: the answer is a file URI
        // to a file that exists, with the same name as the content URI given to the camera.
        shadowOf(activity).receiveResult(second, Activity.RESULT_OK, null)
        assertEquals("file", answers.last()!!.single().scheme)
        assertTrue(File(answers.last()!!.single().path!!).exists())
        assertEquals(secondPhoto!!.lastPathSegment, answers.last()!!.single().lastPathSegment)
    }

    @Test
    fun uploadOnPhotoPageWithoutCameraAppAndCancelled() {
        grantLocation()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val answers = mutableListOf<List<Uri>?>()
        val activity = launch()
        shadowOf(activity.webview).webViewClient.onPageStarted(activity.webview, "https://portal.example/absen-wfo", null)

        // On an attendance page, the content intent has no type and no openable category, and with
        // no camera app registered in this test there are no extra choices.
        val first = choose(activity, answers)!!
        assertNull(first.content().type)
        assertFalse(first.content().hasCategory(Intent.CATEGORY_OPENABLE))
        assertEquals(0, first.initial().size)

        // Opening a second chooser while the first is still pending answers the first callback
        // with null.
        val second = choose(activity, answers)!!
        assertEquals(listOf<List<Uri>?>(null), answers)
        // A cancelled chooser also answers null.
        shadowOf(activity).receiveResult(second, Activity.RESULT_CANCELED, null)
        assertEquals(listOf<List<Uri>?>(null, null), answers)

        // Turned while the chooser is open: the result reaches the recreated activity.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val turned = controller.get()
        // A fresh activity shows its own chooser, and its request code is kept for the dispatch
        // after recreation.
        assertTrue(shadowOf(turned.webview).webChromeClient.onShowFileChooser(turned.webview, { answers += it?.toList() }, params))
        val requestCode = shadowOf(turned).nextStartedActivityForResult.requestCode
        controller.recreate().get().activityResultRegistry.dispatchResult(requestCode, Activity.RESULT_CANCELED, null)
        // The answers stay unchanged, so the callback given before recreation receives nothing
        // when the result is dispatched.
        assertEquals(listOf<List<Uri>?>(null, null), answers)
    }
}
