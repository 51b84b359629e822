/*
 * Robolectric tests that launch MainActivity against a local HTTP server and check what its
 * WebView loads, which activities it starts and which dialogs it shows. The server answers
 * update.json from the mutable update field and image.png with a small PNG. startServer points the
 * app's updateURL preference at that server, so every launch makes one real update request,
 * counted in updateRequests. Tests reassign update before launching and call the WebView's clients
 * directly, using fake requests and chooser params.
 */
package com.ixnetro.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val home = "https://www.campus-forum.example"
    /**
     * Port 0 lets the system choose a free port, and base is built from the port actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * This is read on every request, so reassigning it before launch changes the answer;
     * versionCode 1 shows no dialog while the installed code is at least 1.
     */
    private var update = """{"versionCode": 1, "versionName": "1.0", "url": "$home/app.apk"}"""
    private var updateRequests = 0
    /**
     * Holds the image.png reply until the test counts down, so the app can be observed while its
     * fetch is pending; the 5 second wait stops the server thread hanging forever.
     */
    private val imageHeld = CountDownLatch(1)
    private val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("SP", Context.MODE_PRIVATE)

    @Before
    fun startServer() {
        // JUnit makes a new instance, and so a new server, for each test; there is no /missing.png
        // context, so that path gets 404.
        server.createContext("/update.json") { updateRequests++; reply(it, update.toByteArray()) }
        server.createContext("/image.png") {
            imageHeld.await(5, TimeUnit.SECONDS)
            val png = ByteArrayOutputStream()
            // It is 3 by 2 pixels, so the bitmap size asserted later can only come from this
            // reply.
            ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png)
            reply(it, png.toByteArray())
        }
        server.start()
        // commit() writes synchronously, so the address is stored before any launch reads it.
        preferences.edit().putString("updateURL", "$base/update.json").commit()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun reply(exchange: HttpExchange, body: ByteArray) {
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /**
     * setup() runs create, start and resume, so the update check and first load are done when it
     * returns.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun webView(activity: Activity) = activity.findViewById<WebView>(R.id.webview)!!

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }

    /**
     * createIntent returns an empty Intent, so the ACTION_PICK intent asserted later comes from
     * the activity, not from these params.
     */
    private val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    @Test
    fun launcherLoadsHomeAndSameVersionShowsNoUpdate() {
        val activity = launch().get()
        assertEquals(home, shadowOf(webView(activity)).lastLoadedUrl)
        assertEquals(1, updateRequests)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    /**
     * Both the www host and the bare host are handled: /auth/qq is consumed and /auth/qq2 is
     * loaded on the same host.
     */
    @Test
    fun qqLoginLoadsQq2OnBothHosts() {
        val webView = webView(launch().get())
        for (host in listOf(home, "https://campus-forum.example")) {
            assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, request("$host/auth/qq")))
            assertEquals("$host/auth/qq2", shadowOf(webView).lastLoadedUrl)
        }
    }

    @Test
    fun qqAppLinkIsHandedToTheSystem() {
        val activity = launch().get()
        val link = "wtloginmqq://ptlogin/qlogin?p=1"
        assertTrue(webView(activity).webViewClient.shouldOverrideUrlLoading(webView(activity), request(link)))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(link, started.dataString)
    }

    /**
     * A link like app?type=auth&code=abc&state=x loads callback?code=abc, both at launch and
     * through newIntent; with no code the home page loads.
     */
    @Test
    fun loginReturnLoadsCallbackAtLaunchAndWhileRunning() {
        val view = { code: String -> Intent(Intent.ACTION_VIEW, Uri.parse("$home/app?type=auth$code&state=x")) }
        val controller = launch(view("&code=abc"))
        val webView = shadowOf(webView(controller.get()))
        assertEquals("$home/auth/qq/callback?code=abc", webView.lastLoadedUrl)
        controller.newIntent(view("&code=xyz"))
        assertEquals("$home/auth/qq/callback?code=xyz", webView.lastLoadedUrl)
        controller.newIntent(view(""))
        assertEquals(home, webView.lastLoadedUrl)
    }

    /**
     * The upper-case .PDF with a query still counts as a download, while /topic/pdf starts
     * nothing; nextStartedActivity removes what it returns, so null means no new start.
     */
    @Test
    fun downloadsAreHandedToTheSystemOthersNot() {
        val activity = launch().get()
        val webView = webView(activity)
        assertNull(webView.webViewClient.shouldInterceptRequest(webView, request("$home/files/notes.PDF?v=2")))
        assertEquals("$home/files/notes.PDF?v=2", shadowOf(activity).nextStartedActivity.dataString)
        webView.webViewClient.shouldInterceptRequest(webView, request("$home/topic/pdf"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * After one goBack the shadow has no earlier entry, so the second press finishes the activity.
     */
    @Test
    fun backKeyGoesBackThenFinishes() {
        val activity = launch().get()
        shadowOf(webView(activity)).pushEntryToHistory("$home/a")
        shadowOf(webView(activity)).pushEntryToHistory("$home/b")
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null))
        assertEquals(1, shadowOf(webView(activity)).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        assertTrue(activity.isFinishing)
    }

    /**
     * received starts as an empty array, so single() throws if the callback never ran; on cancel,
     * either a null array or a single null element passes.
     */
    @Test
    fun fileChooserDeliversPickedUriOrNull() {
        val activity = launch().get()
        val picked = Uri.parse("content://media/external/images/media/7")
        var received: Array<Uri?>? = arrayOf()
        for (result in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            val chrome = webView(activity).webChromeClient!!
            assertTrue(chrome.onShowFileChooser(webView(activity), ValueCallback { received = it }, params))
            val started = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_PICK, started.action)
            assertEquals("image/*", started.type)
            shadowOf(activity).receiveResult(started, result, Intent().setData(picked))
            assertEquals(if (result == Activity.RESULT_OK) picked else null, received?.single())
        }
    }

    /**
     * With checkActivities(true), starting an intent that nothing resolves fails, and the client
     * then returns false and shows a toast.
     */
    @Test
    fun fileChooserWithoutPickerShowsToast() {
        val activity = launch().get()
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val callback = ValueCallback<Array<Uri?>?> { }
        assertFalse(webView(activity).webChromeClient!!.onShowFileChooser(webView(activity), callback, params))
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun longPressOnImageShowsItUnlessItCannotBeFetched() {
        val webView = webView(launch().get())
        assertFalse(webView.webViewClient.shouldOverrideUrlLoading(webView, request("$home/topic/1")))
        for (url in listOf("$base/missing.png", "$base/image.png")) {
            val result = ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url)
            shadowOf(webView).setHitTestResult(result)
            shadowOf(webView).onLongClickListener.onLongClick(webView)
        }
        assertNull(ShadowDialog.getLatestDialog()) // the fetch does not hold the main thread
        imageHeld.countDown()
        // Polls for up to 500 × 10 ms, idling the main looper so that a dialog posted from the
        // fetch gets shown; exactly one dialog means the 404 image added none.
        for (i in 1..500) {
            if (ShadowDialog.getLatestDialog() != null) break
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        val content = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!
        val bitmap = ((content.getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap
        assertEquals(3, bitmap.width)
        assertEquals(2, bitmap.height)
    }

    /**
     * Launches 2 and 3 repeat the check; after the negative button stores needUpdate 0, launch 3
     * makes no request, so the count stays at 2.
     */
    @Test
    fun newerVersionOffersDownloadAndDontRemindStopsChecks() {
        update = """{"versionCode": 2, "versionName": "1.1", "url": "$home/app.apk"}"""
        val activity = launch().get()
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Version 1.1 is available.", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("$home/app.apk", shadowOf(activity).nextStartedActivity.dataString)
        launch()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, preferences.getInt("needUpdate", 1))
        launch()
        assertEquals(2, updateRequests)
    }

    /**
     * Covers both a non-JSON answer and a refused connection; the home page still loads when the
     * fetch fails.
     */
    @Test
    fun badAnswerOrServerDownShowsNoUpdate() {
        update = "<html>not json</html>"
        launch()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        server.stop(0)
        assertEquals(home, shadowOf(webView(launch().get())).lastLoadedUrl)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
