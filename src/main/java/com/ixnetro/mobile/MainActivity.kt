/*
 * Hosts one WebView that shows the site at webURL and sends some navigations to other apps.
 * onCreate registers the gallery-photo launcher, inflates the layout and calls initWebView, which
 * sets the clients and settings and then loads the page chosen by handleIntent. After that, an
 * update check runs when the "needUpdate" preference is 1. The WebViewClient rewrites the auth/qq
 * link, hands "wtloginmqq" links and file downloads to ACTION_VIEW, and adds a long-press handler
 * that fetches a pressed image off the main thread and shows it in a dialog. The WebChromeClient
 * parks the page's file callback in uploadMessage until the launcher result completes and clears
 * it.
 */
package com.ixnetro.mobile

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.lifecycleScope

import com.ixnetro.mobile.ui.theme.APPDialog

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Registered in onCreate, before the activity starts; only onShowFileChooser launches it.
     */
    private lateinit var selectGalleryPhotoLauncher: ActivityResultLauncher<Unit>
    /**
     * Pending file-chooser callback, set by onShowFileChooser and consumed once by the launcher
     * result; null when no pick is outstanding.
     */
    private var uploadMessage: ValueCallback<Array<Uri?>?>? = null

    private var webView: WebView? = null
    /**
     * Default page for handleIntent and the base that the auth callback path is appended to.
     */
    private var webURL = "https://www.campus-forum.example"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A picked Uri or a cancel (null) both complete the pending callback, so the page's file
        // input is always answered; clearing it afterwards keeps a later result from reaching a
        // stale callback.
        selectGalleryPhotoLauncher =
            registerForActivityResult(SelectGalleryPhotoContract()) { uri ->
            if (uri != null) {
                uploadMessage?.onReceiveValue(arrayOf(uri))
            } else {
                uploadMessage?.onReceiveValue(null)
            }
            uploadMessage = null
        }


        // Must come before initWebView, which looks up R.id.webview in this layout.
        setContentView(R.layout.layout)

        initWebView()


        val preferences = this.getSharedPreferences("SP", Context.MODE_PRIVATE)
        // Defaults to 1, so the update check runs when nothing has been stored.
        val needUpdate = preferences.getInt("needUpdate", 1)
        if (needUpdate == 1) {
            val update = Update()
            update.updateCheck(applicationContext, this@MainActivity)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A new intent reaching the running activity is routed like the launch intent, so its data
        // can load the auth callback page in the existing WebView.
        handleIntent(intent)
    }

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    fun initWebView() {
        val webViewClient = object : WebViewClient() {

            @SuppressLint("ClickableViewAccessibility")
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A null request gives the string "null", which matches no branch and falls
                // through to default loading.
                val stringURL = request?.url.toString()
                try {
                    // Exact match on either host form; the rewritten URL is loaded instead, e.g.
                    // ".../auth/qq" becomes ".../auth/qq2", and true cancels the original
                    // navigation.
                    if ((stringURL == "https://www.campus-forum.example/auth/qq") or (stringURL == "https://campus-forum.example/auth/qq")) {
                        val url = modifyUrl(stringURL)
                        if (url != null) {
                            view!!.loadUrl(url)
                        }
                        if (url != null) {
                            Log.v("url result", url)
                        }
                        return true
                    } else if (stringURL.contains("wtloginmqq")) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(stringURL))
                        startActivity(intent)
                        return true
                    } else {
                        // Installed again on each ordinary navigation, and it consumes every long
                        // press, image or not; default handling below still loads the URL.
                        view?.setOnLongClickListener{
                            val result = view.hitTestResult
                            if (result.type == WebView.HitTestResult.IMAGE_TYPE ||
                                result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                                // 获取图片链接
                                val imageUrl = result.extra
                                // lifecycleScope ties the fetch to the activity's lifetime;
                                // getImage moves the network work to IO, and the dialog is shown
                                // back on the main thread.
                                lifecycleScope.launch {
                                    var image: Bitmap? = null
                                    if (imageUrl != null) {
                                        image = getImage(imageUrl)
                                    }
                                    val newDialog = APPDialog()
                                    if (image != null) {
                                        newDialog.imageDialog(applicationContext, image, this@MainActivity)
                                    }
                                }
                            }
                            true // 消费事件
                        }
                    }

                } catch (e: Exception) {
                    // Any failure above, such as no app handling the ACTION_VIEW intent, shows a
                    // toast and cancels the navigation.
                    Toast.makeText(baseContext, "Cannot Open Link", Toast.LENGTH_LONG).show()
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            // Matched downloads are sent to another app via ACTION_VIEW, and null still lets the
            // WebView handle the request as usual.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url.toString()
                if (isDownloadRequest(url)) {
                    // 启动系统下载
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse(url)
                    }
                    view.context.startActivity(intent)
                    return null
                }
                return super.shouldInterceptRequest(view, request)
            }

            // An IOException is printed and yields null, as does a stream BitmapFactory cannot
            // decode; the caller then shows no dialog.
            suspend fun getImage(imageUrl: String?): Bitmap? {
                var myBitmap: Bitmap? = null
                withContext(Dispatchers.IO) {
                    try {
                        val url = URL(imageUrl)
                        val connection = url.openConnection() as HttpURLConnection
                        connection.connectTimeout = 8000
                        connection.doInput = true
                        connection.useCaches = false

                        val inputStream = connection.inputStream
                        myBitmap = BitmapFactory.decodeStream(inputStream)
                        inputStream.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                return myBitmap
            }

            // Judges by the URI path suffix only, case-insensitively, so a query does not matter:
            // "/files/Report.PDF?x=1" has path "/files/Report.PDF" and returns true; a URL without
            // a path returns false.
            private fun isDownloadRequest(url: String): Boolean {
                val uri = Uri.parse(url)
                val path = uri.path ?: return false

                // 根据文件扩展名判断下载请求
                return when {
                    path.endsWith(".pdf", ignoreCase = true) -> true
                    path.endsWith(".doc", ignoreCase = true) -> true
                    path.endsWith(".docx", ignoreCase = true) -> true
                    path.endsWith(".xls", ignoreCase = true) -> true
                    path.endsWith(".xlsx", ignoreCase = true) -> true
                    path.endsWith(".ppt", ignoreCase = true) -> true
                    path.endsWith(".pptx", ignoreCase = true) -> true
                    path.endsWith(".zip", ignoreCase = true) -> true
                    path.endsWith(".rar", ignoreCase = true) -> true
                    path.endsWith(".apk", ignoreCase = true) -> true
                    path.endsWith(".7z", ignoreCase = true) -> true
                    else -> false
                }
            }
        }

        val filePicker : WebChromeClient = object : WebChromeClient() {
            // Always opens the gallery-photo contract, whatever fileChooserParams asks for.
            // Returning true commits to calling the callback later; if no activity can handle it,
            // the callback is dropped and false tells the WebView the chooser was not shown.
            override fun onShowFileChooser(
                mWebView: WebView?,
                filePathCallback: ValueCallback<Array<Uri?>?>?,
                fileChooserParams: FileChooserParams
            ): Boolean {
                uploadMessage = filePathCallback
                try {
                    selectGalleryPhotoLauncher.launch(Unit)
                    return true
                } catch (exception: ActivityNotFoundException) {
                    uploadMessage = null
                    Toast.makeText(
                        baseContext, "Cannot Open File Chooser",
                        Toast.LENGTH_LONG
                    ).show()
                }
                return false
            }
        }

        // Must be found before any setting below is applied, as the !! calls assume it exists.
        webView = findViewById(R.id.webview)
        webView?.webViewClient = webViewClient
        webView?.webChromeClient = filePicker
        webView!!.settings.setJavaScriptEnabled(true)
        webView!!.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView?.setBackgroundColor(Color.argb(204, 255, 255, 255))
        webView?.setBackgroundResource(R.drawable.background)
        webView!!.settings.setSupportZoom(false);
        webView!!.settings.setBuiltInZoomControls(false)
        webView!!.settings.setDisplayZoomControls(false)
        webView!!.settings.setBlockNetworkImage(false)
        webView!!.settings.setLoadsImagesAutomatically(true)
        webView!!.settings.setAllowFileAccess(true)
        webView!!.settings.setAllowContentAccess(true)
        webView!!.settings.setJavaScriptCanOpenWindowsAutomatically(true)
        webView!!.settings.setDomStorageEnabled(true)
        webView!!.settings.setSupportMultipleWindows(false)
        webView!!.settings.setUseWideViewPort(true)
        webView!!.settings.setLoadWithOverviewMode(true)
        webView!!.settings.setAllowFileAccess(true)
        webView!!.settings.setGeolocationEnabled(true)
        webView?.setFitsSystemWindows(true)
        webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Runs last so the clients and settings are in place before the first page loads.
        handleIntent(intent)
    }

    /**
     * Back goes through WebView history and finishes the activity once there is none; other keys
     * return false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView!!.canGoBack()) {
                webView!!.goBack()
            } else {
                finish()
            }
            return true
        }
        return false
    }

    /**
     * Replaces every occurrence and passes null through unchanged.
     */
    fun modifyUrl(url: String?): String? {
        return url?.replace("auth/qq", "auth/qq2")
    }

    /**
     * Loads webURL unless the intent data contains "type=auth" and a code parameter, in which case
     * the auth callback page is loaded instead.
     */
    private fun handleIntent(intent: Intent?) {
        Log.w("MYTAG", intent.toString())
        if (intent == null) {
            webView?.loadUrl(webURL)
        } else {
            if (intent.data != null) {
                Log.w("MYTAG", intent.toString())
                val url: CharSequence = intent.data.toString()
                if (url.contains("type=auth")) {
                    // Lazily captures from "code=" up to the next & or the end: data ending in
                    // "type=auth&code=abc&state=1" gives "code=abc" and loads
                    // "$webURL/auth/qq/callback?code=abc".
                    val pattern = Pattern.compile("(code=.*?)(&|$)")
                    val matcher = pattern.matcher(url)
                    if (matcher.find()) {
                        val param = matcher.group(1)
                        webView?.loadUrl("$webURL/auth/qq/callback?$param")
                        return
                    }
                }
                // Auth data without a code parameter falls back to the default page.
                webView?.loadUrl(webURL)
            } else {
                webView?.loadUrl(webURL)
            }
        }
    }
}
