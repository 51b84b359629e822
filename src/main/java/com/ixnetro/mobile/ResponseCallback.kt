/*
 * Declares one callback method, onResponse, that is handed a Context.
 */
package com.ixnetro.mobile

import android.content.Context

interface ResponseCallback {
    fun onResponse(context: Context)
}
