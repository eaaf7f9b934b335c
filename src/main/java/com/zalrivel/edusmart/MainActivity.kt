/*
 * Hosts a web portal in a WebView and bridges it to device location, the camera and file picking.
 * onCreate loads dataUrl with the header map, and setupWebview reruns on each pull-to-refresh.
 * WebClientCustom checks each page URL: links on the portal's scheme and host stay in the WebView,
 * other links go to external apps, and two URL markers switch on the location checks, the focus
 * button and hanyaUploadFoto. WebChromeCustom limits geolocation to the portal origin, drives the
 * progress bar and builds a camera-plus-picker chooser. The chooser's result returns through
 * pilihFoto to mFilePathCallback, and mCameraPhotoPath carries the camera target between these
 * steps.
 */
package com.zalrivel.edusmart

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import cn.pedant.SweetAlert.SweetAlertDialog
import com.zalrivel.edusmart.databinding.ActivityMainBinding
import com.zalrivel.edusmart.util.PermissionUtil
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import pub.devrel.easypermissions.EasyPermissions

class MainActivity : AppCompatActivity() {

    companion object {
        const val CAMERA_PERMISSION_REQUEST = 2
        const val LOCATION_PERMISSION_REQUEST = 3
    }

    private lateinit var binding: ActivityMainBinding

    private lateinit var namaMenu: String
    private var hanyaUploadFoto = false

    /**
     * Created empty in onCreate and passed to every loadUrl call, but nothing in this class adds
     * entries to it.
     */
    private lateinit var header : HashMap<String, String>

    private lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    private var locationRequest: LocationRequest? = null
    private var locationCallback: LocationCallback? =null

    /**
     * Pending file-input callback from the WebView. It must be answered exactly once, so pilihFoto
     * nulls it after answering, and a leftover one is answered with null before being replaced.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Holds the absolute path of the camera's target file with a "file:" prefix. It becomes the
     * result when the camera returns RESULT_OK without an Intent.
     */
    private var mCameraPhotoPath: String? = null

    /**
     * Reassigned to the WebView's current URL on refresh, so setupWebview reloads the page being
     * viewed rather than the start page.
     */
    private var dataUrl = "https://portal.example/"

    /**
     * Computed once from the initial dataUrl. Later changes to dataUrl do not change what
     * isPortalUrl treats as the portal.
     */
    private val portalUri: Uri = dataUrl.toUri()

    private lateinit var treeSwipe : ViewTreeObserver.OnScrollChangedListener

    /**
     * Turns the chooser result into the callback's Uri array. For example, a camera capture that
     * returns no Intent while mCameraPhotoPath is "file:/x/JPEG_a.jpg" yields that single Uri. A
     * cancel, or a picker Intent with no dataString, delivers null.
     */
    private val pilihFoto = registerForActivityResult(StartActivityForResult()) { result: ActivityResult ->
        var results: Array<Uri>? = null
        if (result.resultCode == Activity.RESULT_OK) {
            if (result.data == null) mCameraPhotoPath?.let { results = arrayOf(it.toUri()) }
            else result.data!!.dataString?.let { results = arrayOf(it.toUri()) }
        }

        // Answering even with null lets the page's file input finish, and clearing the field
        // afterwards keeps the callback from being answered twice.
        mFilePathCallback?.onReceiveValue(results)
        mFilePathCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        initAppBar()

        header = HashMap()

        setupWebview()

        binding.swipeRefresh.setColorSchemeResources(R.color.colorAccent)
        // Stops the spinner at once, keeps the current URL and reruns setupWebview, which
        // reapplies the settings and clients before reloading that URL.
        binding.swipeRefresh.setOnRefreshListener {

            binding.swipeRefresh.isRefreshing = false
            dataUrl = binding.webview.url.toString()
            setupWebview()
        }

        // Only visible on location pages (see onPageStarted); a tap asks for the last known
        // location.
        binding.fabFocus.setOnClickListener {
            startLocationUpdates()
        }
    }

    private fun initAppBar(){
        // Calling toString on a missing extra gives the string "null" instead of throwing.
        namaMenu = intent.getStringExtra("nama_menu").toString()
    }

    private fun isPortalUrl(url: String?): Boolean {
        if (url == null) return false
        val uri = url.toUri()
        val host = uri.host ?: return false
        return uri.scheme.equals(portalUri.scheme, ignoreCase = true) &&
            host.equals(portalUri.host, ignoreCase = true)
    }

    /**
     * Shows the loading bar, then returns early when neither fine nor coarse location is granted.
     * Otherwise it reads the provider's last known location.
     */
    private fun startLocationUpdates(){

        binding.loading.visibility = View.VISIBLE

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)

        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED){
            return
        }

        // A null last location (nothing cached) shows neither dialog.
        fusedLocationProviderClient.lastLocation.addOnSuccessListener { location: Location? ->

            if (location != null) {
                binding.loading.visibility = View.GONE
                SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE).apply {
                    setTitleText("Lokasi berhasil disesuaikan")
                }.apply {
                    setCancelable(false)
                }.show()
            }

        }.addOnFailureListener {
            SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE).apply {
                setConfirmButtonBackgroundColor(Color.parseColor("#C73E1D"))
                setTitleText("Lokasi gagal disesuaikan")
            }.apply {
                setCancelable(false)
            }.show()
        }

    }

    /**
     * Creates the file on disk in the shared public Pictures directory. createTempFile puts random
     * characters between the prefix and ".jpg", so two calls within the same second still get
     * distinct names.
     */
    @Throws(IOException::class)
    private fun createImageFileAndroid11(): File {

        val imageFileName =
            "JPEG_" + SimpleDateFormat(
                "yyyyMMdd_HHmmss", Locale.getDefault()).format(Date()) + "_"
        return File.createTempFile(
            imageFileName,
            ".jpg",
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        )
    }

    /**
     * Only builds a path in the app-specific Pictures directory without creating the file; the
     * camera app writes it through the content URI. Two calls within the same second give the same
     * name.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_${timeStamp}_.jpg"
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)

        return File(storageDir, imageFileName)
    }

    /**
     * Called from onCreate and on each refresh. Each call installs fresh client instances and
     * loads dataUrl with header.
     */
    fun setupWebview() {


        binding.webview.settings.allowFileAccess = true
        binding.webview.settings.allowContentAccess = true

        binding.webview.settings.javaScriptEnabled = true
        binding.webview.settings.domStorageEnabled = true
        binding.webview.settings.loadWithOverviewMode = true

        binding.webview.webViewClient = WebClientCustom()

        binding.webview.webChromeClient = WebChromeCustom()

        binding.webview.loadUrl(dataUrl, header)

    }

    /**
     * Called when onShowFileChooser finds no camera permission. That call then returns false, so
     * the page's callback is not kept.
     */
    private fun reqCameraPermission() {
        val permissions = Manifest.permission.CAMERA

        EasyPermissions.requestPermissions(
            this,
            "Allow untuk melanjutkan",
            CAMERA_PERMISSION_REQUEST,
            permissions
        )
    }

    /**
     * Called from onPageStarted whenever either location permission is missing, so it can run
     * again on every page start.
     */
    private fun reqLocationPermission() {
        val permissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        EasyPermissions.requestPermissions(
            this,
            "Allow untuk melanjutkan",
            LOCATION_PERMISSION_REQUEST,
            *permissions
        )
    }

    /**
     * Location counts as off only when both the GPS and network providers report disabled. A
     * provider whose check throws counts as disabled. The dialog can only be closed with its
     * buttons, and the negative button navigates the WebView back.
     */
    private fun locationEnabled() {

        val manager = getSystemService(LOCATION_SERVICE) as LocationManager

        var gps_enabled = false
        var network_enabled = false

        try {
            gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        try {
            network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        if (!gps_enabled && !network_enabled) {
            AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Layanan Lokasi Mati")
                .setMessage("Untuk Melanjutkan Anda Harus Mengaktifkan Layanan Lokasi Anda")
                .setPositiveButton("Pengaturan") { _, _ ->
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
                .setNegativeButton("Kembali") { _, _ ->
                    binding.webview.goBack()
                }
                .setCancelable(false)
                .show()
        }
    }

    /**
     * Warns only when the setting reads exactly "1"; null or any other value shows nothing.
     */
    private fun mockLocation(){
        val isMockLocation = Settings.Secure.getString(contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION)

        if (isMockLocation == "1") {
            AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Fake GPS Aktif")
                .setMessage("Mohon Uninstall Aplikasi Fake GPS Untuk Bisa Melanjutkan")
                .setPositiveButton("Settings") { _, _ ->
                    startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
                }
                .setNegativeButton("Kembali") { _, _ ->
                    binding.webview.goBack()
                }
                .setCancelable(false)
                .show()
        }
    }

    /**
     * The same listener instance is added here and removed in onStop, so registrations do not pile
     * up across start/stop cycles.
     */
    override fun onStart() {
        super.onStart()

        treeSwipe = ViewTreeObserver.OnScrollChangedListener {

            // Pull-to-refresh works only while the page sits at its top, so scrolling upward
            // inside the page does not trigger a reload.
            binding.swipeRefresh.isEnabled = binding.webview.scrollY == 0

        }

        binding.swipeRefresh.viewTreeObserver.addOnScrollChangedListener(treeSwipe)

    }

    override fun onStop() {
        super.onStop()

        binding.swipeRefresh.viewTreeObserver.removeOnScrollChangedListener(treeSwipe)
    }

    /**
     * Steps back through the WebView history first, and asks before finishing only when there is
     * no history left.
     */
    override fun onBackPressed() {

        when {
            binding.webview.canGoBack() -> {
                binding.webview.goBack()
            }

            else ->  AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Tutup Aplikasi")
                    .setMessage("Apakah anda yakin ingin menutup aplikasi?")
                    .setPositiveButton("Ya"){ _, _ -> finish() }
                    .setNegativeButton("Tidak", null)
                    .show()
        }
    }

    inner class WebClientCustom : WebViewClient(){

        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            return super.shouldInterceptRequest(view, request)
        }

        /**
         * If either location permission is missing, it requests them and skips the URL check.
         * fabFocus and hanyaUploadFoto then keep their values from the previous page.
         */
        override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            if (PermissionUtil.isPermissionGranted(this@MainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) &&
                PermissionUtil.isPermissionGranted(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION)){
                // For example, a URL containing "absen-wfo" runs both checks, sets photo-only mode
                // and shows fabFocus, while any other URL clears the flag and hides the button.
                when {
                    url.contains("absen-wfo") ||
                    url.contains("perjalanan-dinas-upload-foto-index") -> {

                        locationEnabled()
                        mockLocation()

                        hanyaUploadFoto = true
                        binding.fabFocus.visibility = View.VISIBLE
                    }
                    else -> {
                        hanyaUploadFoto = false
                        binding.fabFocus.visibility = View.GONE
                    }
                }
            }else{
                reqLocationPermission()
            }
        }

        /**
         * Always returns true, so the WebView never navigates on its own. Portal URLs are loaded
         * again with header, other URLs go to an external app, and a null URL is dropped.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

            if (url != null) {
                if (isPortalUrl(url)) {
                    view?.loadUrl(url, header)
                } else {
                    try {
                        // If no app can handle the URI, the error is only logged and the current
                        // page stays.
                        startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
                    } catch (ex: ActivityNotFoundException) {
                        Log.e("TAG", "No activity to open $url", ex)
                    }
                }
            }

            return true
        }

        override fun onPageFinished(view: WebView?, url: String) {
            super.onPageFinished(view, url)

            // Any finished URL containing "selesai" closes the activity two seconds later on the
            // main looper.
            if(url.contains("selesai")){

                Handler(Looper.getMainLooper())
                    .postDelayed({
                        this@MainActivity.finish()
                    }, 2000)
            }
        }
    }

    open inner class WebChromeCustom : WebChromeClient(){

        override fun onGeolocationPermissionsShowPrompt(
            origin: String?,
            callback: GeolocationPermissions.Callback
        ) {
            // Allows geolocation only for the portal's scheme and host. Passing false for retain
            // means the choice is not remembered, so the prompt comes back on later requests.
            callback.invoke(origin, isPortalUrl(origin), false)
        }

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)

            // Shows the bar on every progress step and hides it once progress reaches 100.
            binding.loading.apply {
                visibility = View.VISIBLE
                progress = newProgress

                if (newProgress == 100) visibility = View.GONE
            }
        }

        override fun onShowFileChooser(
            view: WebView,
            filePath: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {

            if (PermissionUtil.isPermissionGranted(this@MainActivity, Manifest.permission.CAMERA)) {
                // Double check that we don't have any existing callbacks
                if (mFilePathCallback != null) mFilePathCallback!!.onReceiveValue(null)

                mFilePathCallback = filePath

                // The camera intent survives only if a camera app resolves and a target file is
                // obtained. Otherwise it becomes null and the chooser offers only the picker.
                var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                takePictureIntent?.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

                if (takePictureIntent?.resolveActivity(packageManager) != null) {
                    var photoFile: File? = null

                    try {

                            // API 29 and below use the app-specific directory; newer versions use
                            // the public Pictures directory.
                            photoFile = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                                createImageFile()
                            } else {
                                createImageFileAndroid11()
                            }
                            Log.d("TAG", "onShowFileChooser: $mCameraPhotoPath")
                            takePictureIntent?.putExtra("PhotoPath", mCameraPhotoPath)

                    } catch (ex: IOException) {
                        Log.e("TAG", "Unable to create Image File", ex)
                    }

                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // The "file:" prefix lets toUri in pilihFoto build a file Uri. The camera
                        // itself writes through a FileProvider content Uri, whose authority must
                        // match the provider declared for the app.
                        mCameraPhotoPath = "file:" + photoFile.absolutePath
                        Log.d("TAG", "onShowFileChooser: $mCameraPhotoPath")
                        takePictureIntent?.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(this@MainActivity, "$packageName.fileprovider", photoFile)
                        )
                    } else {
                        takePictureIntent = null
                    }
                } else takePictureIntent = null // no camera app: nothing to offer beside the picker

                // In photo-only mode, this GET_CONTENT intent carries no MIME type and no openable
                // category.
                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                if (!hanyaUploadFoto){
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                    contentSelectionIntent.type = "*/*"
                }

                // Sent as EXTRA_INITIAL_INTENTS so the camera appears next to the picker. The
                // array is empty when there is no camera intent.
                val intentArray: Array<Intent> = when {
                    takePictureIntent != null -> arrayOf(takePictureIntent)
                    else -> arrayOf()
                }

                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Pilih Tindakan")
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

                pilihFoto.launch(chooserIntent)

                return true

            }else{
                reqCameraPermission()
                return false
            }
        }
    }

}
