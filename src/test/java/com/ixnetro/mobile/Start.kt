package com.ixnetro.mobile

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The start (see README): launches MainActivity with the launcher intent, or with the VIEW link -Dlink, and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // -DupdateURL replaces the manifest address before launch, and commit() stores it before
        // the activity reads it.
        System.getProperty("updateURL")?.let {
            RuntimeEnvironment.getApplication().getSharedPreferences("SP", Context.MODE_PRIVATE).edit().putString("updateURL", it).commit()
        }
        // Without -Dlink the activity starts as it would from the launcher.
        val link = System.getProperty("link")
        val intent = if (link == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // setup() runs the whole start-up, including the blocking update check, so any update
        // dialog already exists when it is read below.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        println("WebView loaded: " + shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        // This is null when no update is offered or the manifest could not be fetched or parsed.
        val dialog: AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()
        if (dialog != null) println("Dialog: " + shadowOf(dialog).title + " / " + shadowOf(dialog).message)
    }
}
