// Stand-in for Google Instance ID (com.google.android.gms.iid.InstanceID): hands out "the stand-in
// token", a random UUID-based string made on this device and kept in the app's SharedPreferences,
// so the same app instance always answers the same token for a project and scope.
package com.google.android.gms.iid

import android.content.Context
import java.util.UUID

class InstanceID private constructor(private val context: Context) {

    fun getToken(authorizedEntity: String, scope: String): String = synchronized(InstanceID::class.java) {
        val prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE)
        val key = "token|$authorizedEntity|$scope"
        prefs.getString(key, null) ?: ("iid-" + UUID.randomUUID()).also {
            prefs.edit().putString(key, it).commit()
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): InstanceID = InstanceID(context.applicationContext ?: context)
    }
}
