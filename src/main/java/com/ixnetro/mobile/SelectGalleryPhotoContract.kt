/*
 * Contract for the system picker: ACTION_PICK limited to image types, giving back the chosen
 * content Uri, or null when the picker reports anything other than RESULT_OK.
 */
package com.ixnetro.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.activity.result.contract.ActivityResultContract

class SelectGalleryPhotoContract : ActivityResultContract<Unit, Uri?>() {
    override fun createIntent(context: Context, input: Unit): Intent =
        Intent(Intent.ACTION_PICK).setType("image/*")

    override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
        if (resultCode == Activity.RESULT_OK) intent?.data else null
}
