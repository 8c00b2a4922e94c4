/*
 * Keeps the show's data in a BehaviorSubject, which holds the latest response and replays it to
 * each new subscriber. Its look-ups take the first value, so each emits once and then completes.
 */
package ca.telvovik.leTricheur.data

import android.content.Context
import ca.telvovik.leTricheur.R
import ca.telvovik.leTricheur.data.model.Contestant
import ca.telvovik.leTricheur.data.model.Question
import ca.telvovik.leTricheur.data.response.ShowDataResponse
import retrofit.RestAdapter
import rx.Observable
import rx.subjects.BehaviorSubject

/**
 * The show's data, fetched from the show server through ITricheur. Its look-ups wait for the data,
 * so a subscriber that comes before it gets it when it arrives.
 */
object DataStore {

    /**
     * Created with no initial value, so showData stays null until the first load succeeds.
     */
    private val data = BehaviorSubject.create<ShowDataResponse>()
    private lateinit var api: ITricheur
    private lateinit var username: String
    private lateinit var token: String

    fun init(context: Context) {
        api = RestAdapter.Builder().setEndpoint(context.getString(R.string.api_base_url)).build().create(ITricheur::class.java)
        username = context.getString(R.string.api_username)
        token = context.getString(R.string.api_token)
    }

    /**
     * doOnNext stores each fetched response before the caller sees it. Wsse headers are generated
     * anew for each request.
     */
    fun load(showId: Long): Observable<ShowDataResponse> =
            api.getShowData(showId, Wsse.generateAuthorization(), Wsse.generateWsse(username, token)).doOnNext { data.onNext(it) }

    fun registerPushNotification(pushToken: String): Observable<String> =
            api.registerPushNotification("android", pushToken, Wsse.generateAuthorization(), Wsse.generateWsse(username, token))

    val showData: ShowDataResponse? get() = data.value

    val questions: Observable<List<Question>> get() = data.first().map { it.questions }

    /**
     * The first call with a predicate fails with NoSuchElementException, delivered as onError, if
     * no contestant has the tricheur id.
     */
    val tricheur: Observable<Contestant> get() = data.first().map { d -> d.contestants.first { it.id == d.contestantIdTricheur } }

    /**
     * Emits every question with the id; no match completes without emitting.
     */
    fun getQuestionById(id: Int): Observable<Question> = data.first().concatMap { d -> Observable.from(d.questions.filter { it.id == id }) }

    /**
     * A null id or no match emits null.
     */
    fun getContestantById(id: Int?): Observable<Contestant?> = data.first().map { d -> d.contestants.firstOrNull { it.id == id } }
}
