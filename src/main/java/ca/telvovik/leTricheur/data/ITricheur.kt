/*
 * Declares the Retrofit endpoints of the show's backend, each returning an RxJava Observable of
 * the parsed response; every call carries an Authorization header and an X-WSSE header supplied by
 * the caller.
 */
package ca.telvovik.leTricheur.data

import ca.telvovik.leTricheur.data.response.ShowDataResponse
import retrofit.http.GET
import retrofit.http.Header
import retrofit.http.Path
import rx.Observable

interface ITricheur {

    /**
     * Gets basic information about the show.
     */
    @GET("/api/platform/51/letricheur/games/{codeName}") fun getShowData(
            @Path("codeName") codeName: Long,
            @Header("Authorization") auth: String,
            @Header("X-WSSE") wsse: String
    ): Observable<ShowDataResponse>

    /**
     * Both the platform and the token go into the path.
     */
    @GET("/api/platform/51/register/{platform}/{token}") fun registerPushNotification(
            @Path("platform") platform: String,
            @Path("token") token: String,
            @Header("Authorization") auth: String,
            @Header("X-WSSE") wsse: String
    ): Observable<String>
}
