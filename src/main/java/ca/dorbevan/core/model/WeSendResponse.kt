/*
 * Generic response holder: a non-null status decides each is* check by a case-insensitive match,
 * otherwise success decides, so with no status and success false both isFail and isError are true.
 */
package ca.dorbevan.core.model

open class WeSendResponse<S, F, E> {
    var status: String?  = null
    var message: String? = null
    var code = 0

    var data: S? = null
    var fail: F? = null
    var error: E? = null
    var success: Boolean = false

    val isSuccess: Boolean
      get() = if (this.status != null) this.status!!.equals("success", true) else success

    val isFail: Boolean
        get() = if (this.status != null) this.status!!.equals("fail", true) else !success

    val isError: Boolean
        get() = if (this.status != null) this.status!!.equals("error", true) else !success
}
