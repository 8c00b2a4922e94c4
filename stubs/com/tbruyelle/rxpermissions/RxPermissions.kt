// Stand-in for RxPermissions (com.tbruyelle.rxpermissions.RxPermissions): runtime permission
// requests as an rx.Observable<Boolean> that emits whether all the permissions are granted.
package com.tbruyelle.rxpermissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

class RxPermissions private constructor(private val context: Context) {

    /**
     * Emits true at once if all are granted. Otherwise asks the system for them (when the context is
     * an Activity) and emits the state re-checked on the main looper after the request: nothing
     * forwards onRequestPermissionsResult here, so the re-check stands in for it.
     */
    fun request(vararg permissions: String): Observable<Boolean> = Observable.defer {
        if (allGranted(permissions) || context !is Activity) {
            Observable.just(allGranted(permissions))
        } else {
            ActivityCompat.requestPermissions(context, permissions, REQUEST_CODE)
            Observable.fromCallable { allGranted(permissions) }
                .subscribeOn(AndroidSchedulers.mainThread())
        }
    }

    private fun allGranted(permissions: Array<out String>) = permissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    companion object {
        private const val REQUEST_CODE = 42

        @JvmStatic
        fun getInstance(context: Context): RxPermissions = RxPermissions(context)
    }
}
