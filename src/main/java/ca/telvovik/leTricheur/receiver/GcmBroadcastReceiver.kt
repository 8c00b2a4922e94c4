package ca.telvovik.leTricheur.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ca.telvovik.leTricheur.service.GcmIntentService

class GcmBroadcastReceiver : BroadcastReceiver() {
    /**
     * Hands GCM's RECEIVE broadcast, extras and all, to GcmIntentService.
     */
    override fun onReceive(context: Context, intent: Intent) {
        context.startService(intent.setClass(context, GcmIntentService::class.java))
    }
}
