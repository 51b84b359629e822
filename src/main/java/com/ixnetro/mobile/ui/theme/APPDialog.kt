/*
 * Shows a bitmap alone in a bare dialog built on the activity context. Tapping the image or
 * anywhere outside it dismisses the dialog.
 */
package com.ixnetro.mobile.ui.theme

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView

class APPDialog {
    fun imageDialog(context: Context, image: Bitmap, activityContext: Context) {
        val dialog = Dialog(activityContext)
        val imageView = ImageView(activityContext)
        imageView.setImageBitmap(image)
        imageView.setOnClickListener { dialog.dismiss() }
        dialog.setContentView(imageView)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }
}
