/*
 * Runs RoboSpice requests with Kotlin lambdas in place of listener objects. The executeNoCache
 * overloads call SpiceManager.execute with a null cache key and a -1 duration, and the
 * SpiceRequest.execute extensions build on them. Each execute extension calls one callback either
 * with the result (a WeSendResponse split into data, fail and error) or with the SpiceException,
 * leaving the other arguments null.
 */
package ca.dorbevan.werestful

import android.util.Base64
import android.util.Log

import ca.dorbevan.core.model.WeSendResponse

import com.octo.android.robospice.SpiceManager
import com.octo.android.robospice.persistence.exception.SpiceException
import com.octo.android.robospice.request.SpiceRequest
import com.octo.android.robospice.request.listener.RequestListener

import retrofit.RetrofitError

/**
 * A failure here is only logged as a warning, so the caller never learns of it.
 */
fun <T> SpiceManager.executeNoCache(request: SpiceRequest<T>, success: (T) -> Unit) = this.execute(request, null, -1L, object : RequestListener<T> {
    override fun onRequestFailure(spiceException: SpiceException?) {
        Log.w("SpiceManager", "Couldn't complete request, and no fail callback was set", spiceException)
    }

    override fun onRequestSuccess(result: T) {
        success(result)
    }
})

fun <T> SpiceManager.executeNoCache(request: SpiceRequest<T>, success: (T) -> Unit, fail: (SpiceException) -> Unit) = this.execute(request, null, -1L, object : RequestListener<T> {
    override fun onRequestFailure(spiceException: SpiceException) {
        fail(spiceException)
    }

    override fun onRequestSuccess(result: T) {
        success(result)
    }
})


/**
 * The cast fails if the exception's cause is not a RetrofitError.
 */
fun SpiceException.getBodyAsString(): String {
    val retrofitError = this.cause as RetrofitError
    return retrofitError.getBodyAs(String::class.java) as String
}

fun <T : WeSendResponse<U, V, X>, U, V, X> SpiceRequest<T>.execute(
        manager: SpiceManager,
        func: (U?, V?, X?, SpiceException?) -> Unit
) {
    manager.executeNoCache(this, { response ->
        func(response.data, response.fail, response.error, null)
    }, { spiceException ->
        func(null, null, null, spiceException)
    })
}

fun <T> SpiceRequest<T>.execute(
        manager: SpiceManager,
        func: (T?, SpiceException?) -> Unit
) {
    manager.executeNoCache(this, { data ->
        func(data, null)
    }, { spiceException ->
        func(null, spiceException)
    })
}

/**
 * Unlike the other overloads, this one passes cacheKey and cacheDuration straight to the manager.
 */
fun <T : WeSendResponse<U, V, X>, U, V, X> SpiceRequest<T>.execute(
        manager: SpiceManager,
        cacheKey: Any,
        cacheDuration: Long,
        func: (U?, V?, X?, SpiceException?) -> Unit
) {
    manager.execute(this, cacheKey, cacheDuration, object : RequestListener<T> {
        override fun onRequestFailure(spiceException: SpiceException) {
            func(null, null, null, spiceException)
        }

        override fun onRequestSuccess(result: T) {
            func(result.data, result.fail, result.error, null)
        }
    })
}

/**
 * For example, "user" and "pw" become "user:pw" and then "Basic dXNlcjpwdw==". NO_WRAP keeps line
 * breaks out of the header value.
 */
fun basicAuthHeader(username: String, password: String): String {
    val credentials = "$username:$password"
    val base64EncodeString = Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)
    return "Basic $base64EncodeString"
}
