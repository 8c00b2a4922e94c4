// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging):
// classifies a received push intent by its "message_type" extra.
package com.google.android.gms.gcm

import android.content.Context
import android.content.Intent

class GoogleCloudMessaging private constructor() {

    /** The intent's "message_type" extra; a plain data message carries none. Null for no intent. */
    fun getMessageType(intent: Intent?): String? =
        intent?.let { it.getStringExtra("message_type") ?: MESSAGE_TYPE_MESSAGE }

    companion object {
        const val INSTANCE_ID_SCOPE = "GCM"
        const val MESSAGE_TYPE_MESSAGE = "gcm"

        private val instance by lazy { GoogleCloudMessaging() }

        @JvmStatic
        fun getInstance(context: Context): GoogleCloudMessaging = instance
    }
}
