// Stand-in for Google Play Services availability checks (com.google.android.gms.common):
// ConnectionResult and GooglePlayServicesUtil. The stand-in services are always present.
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context

object ConnectionResult {
    const val SUCCESS = 0
}

object GooglePlayServicesUtil {
    @JvmStatic
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    @JvmStatic
    fun isUserRecoverableError(errorCode: Int): Boolean = errorCode != ConnectionResult.SUCCESS

    /** A dialog telling the user about the error; its button only closes it. */
    @JvmStatic
    fun getErrorDialog(errorCode: Int, activity: Activity, requestCode: Int): Dialog =
        AlertDialog.Builder(activity)
            .setMessage("Google Play services are unavailable (error $errorCode).")
            .setPositiveButton(android.R.string.ok, null)
            .create()
}
