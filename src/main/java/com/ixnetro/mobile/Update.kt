/*
 * Checks a JSON update manifest and offers a newer build of the app. updateCheck reads the
 * manifest address from the "SP" preferences and fetches it on the IO dispatcher through getJSON,
 * with runBlocking holding the caller until the answer arrives. It then compares the manifest's
 * versionCode with the installed one. When the manifest is newer, it stores versionName and the
 * download address in fields that onResponse reads to build the dialog, so updateCheck must set
 * activity before onResponse runs.
 */
package com.ixnetro.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

class Update : ResponseCallback {
    private lateinit var activity: Activity
    private var versionName = ""
    private var downloadURL = ""

    fun updateCheck(context: Context, activity: Activity) {
        this.activity = activity
        val preferences = context.getSharedPreferences("SP", Context.MODE_PRIVATE)
        val updateURL = preferences.getString("updateURL", "https://www.campus-forum.example/update.json")
        runBlocking {
            // A failed fetch yields null and ends the check with nothing shown.
            val json = getJSON(updateURL) ?: return@runBlocking
            try {
                // A body that is not JSON, or lacks versionCode, versionName or url, throws
                // JSONException, which is only logged.
                val latest = JSONObject(json)
                val installed = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
                // Strictly greater: a manifest code of 2 against an installed 1 shows the dialog,
                // but equal codes do not.
                if (latest.getLong("versionCode") > installed) {
                    versionName = latest.getString("versionName")
                    downloadURL = latest.getString("url")
                    onResponse(context)
                }
            } catch (e: JSONException) {
                Log.w("Update", e)
            }
        }
    }

    /**
     * Download opens url with ACTION_VIEW; the negative button writes needUpdate as 0 into the
     * same "SP" preferences.
     */
    override fun onResponse(context: Context) {
        AlertDialog.Builder(activity)
            .setTitle("Update")
            .setMessage("Version $versionName is available.")
            .setPositiveButton("Download") { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadURL)))
            }
            .setNegativeButton("Don't remind me") { _, _ ->
                context.getSharedPreferences("SP", Context.MODE_PRIVATE).edit().putInt("needUpdate", 0).apply()
            }
            .show()
    }

    private suspend fun getJSON(updateURL: String?): String? = withContext(Dispatchers.IO) {
        try {
            val connection = URL(updateURL).openConnection() as HttpURLConnection
            // An unreachable server fails within 8000 ms with IOException, and the catch turns
            // that into null.
            connection.connectTimeout = 8000
            connection.useCaches = false
            connection.inputStream.bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            Log.w("Update", e)
            null
        }
    }
}
