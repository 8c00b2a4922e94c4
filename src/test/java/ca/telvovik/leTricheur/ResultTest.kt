package ca.telvovik.leTricheur

import android.Manifest.permission
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import ca.dorbevan.core.extension.postEvent
import ca.telvovik.leTricheur.data.GameManager
import ca.telvovik.leTricheur.data.model.Answer
import ca.telvovik.leTricheur.data.model.PublicVote
import ca.telvovik.leTricheur.data.model.Question
import ca.telvovik.leTricheur.dialog.CardDialogDismissedEventByAnswer
import ca.telvovik.leTricheur.dialog.TricheurDialogDismissedEvent
import ca.telvovik.leTricheur.screen.AccueilScreen
import ca.telvovik.leTricheur.screen.GameScreen
import ca.telvovik.leTricheur.screen.ResultScreen
import com.facebook.FacebookActivity
import com.google.android.gms.analytics.GoogleAnalytics
import com.intrasonics.Decoder
import com.intrasonics.triggerengine.ITriggerEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The h1500dp qualifier gives a screen tall enough for the header and every answer row to be laid
 * out at once, since findViewHolderForAdapterPosition only finds rows that are bound, and
 * results() fails on a null holder.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1500dp")
class ResultTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    @After fun close() {
        Server.stop()
        // launched is null when a test never launched an activity, and an activity that is already
        // destroyed is left as it is.
        launched?.run { if (!get().isDestroyed) pause().stop().destroy() }
        // the decoder (a singleton) back at the show's start, so the next test's show doesn't jump to its end
        Decoder.getInstance().run { connectEngineListener(null, ITriggerEngine::class.java); startDecoding(); hear(0); stopDecoding() }
    }

    /** The sample show played to its end, five seconds a step; [answer] once the cards have closed (380). */
    private fun results(answer: (List<Question>) -> Unit = {}): List<View> {
        Server.start()
        activity = launch()
        idle(1000)
        activity.findViewById(R.id.playNowButton).performClick()
        idle()
        // Timeline second 0, then the sample show's id (codewords above 150000 are show ids to the
        // decoder); the decoder drops both unless it is decoding by then.
        listOf(0L, 150001L).forEach { Decoder.getInstance().hear(it) }
        // Polls up to 30 times, 100 ms each, for the game screen to replace the home screen; the
        // cast on the next line fails if it never does.
        repeat(30) { if (activity.getCurrentFragment() !is GameScreen) idle(100) }
        val questions = (activity.getCurrentFragment() as GameScreen).questions!!
        // Seconds 0, 5, ..., 410 make 83 steps, and each step moves the decoder's position to that
        // second before 500 ms pass.
        for (second in 0L..410 step 5) {
            // Answers go in before second 380 is heard, when the cards have closed, so they count
            // toward the results shown after 410.
            if (second == 380L) answer(questions)
            Decoder.getInstance().hear(second)
            idle(500)
        }
        idle(1000)
        val list = activity.getCurrentFragment()!!.view as RecyclerView
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * Posts the dismissal of q's card with the first answer whose rightAnswer equals right; it
     * throws NoSuchElementException when the question has no such answer.
     */
    private fun answer(q: Question, right: Boolean) =
            postEvent(CardDialogDismissedEventByAnswer(q, q.answers!!.first { it.rightAnswer == right }))

    private fun text(v: View, id: Int) = (v.findViewById(id) as TextView).text.toString()
    private fun image(v: View, id: Int) = (v.findViewById(id) as ImageView).drawable
    /**
     * Robolectric records the resource id a drawable was made from, so rows are compared against
     * R.drawable ids.
     */
    private fun res(v: View, id: Int) = shadowOf(image(v, id)).createdFromResId
    private fun tracked() = GoogleAnalytics.getInstance(activity).trackers.last().hits.last()["&el"]

    @Test
    fun resultScreenShowsScoresCheaterAndAnswersThenBackGoesHome() {
        // Question 0 right, question 1 wrong, and the cheater pick on the last question posted as
        // PublicVote(4, null), which the header counts as one unmasking out of one.
        val rows = results { qs ->
            answer(qs[0], true)
            answer(qs[1], false)
            postEvent(TricheurDialogDismissedEvent(qs.last(), PublicVote(4, null)))
        }
        assertTrue(activity.getCurrentFragment() is ResultScreen)
        val header = rows[0]
        // One right answer out of the 8 regular questions, since the cheater pick is not scored; a
        // score of 1 shows the apprenti picture.
        assertEquals("1 sur 8", text(header, R.id.score))
        assertEquals(R.drawable.apprenti, res(header, R.id.image))
        assertEquals("Tricheur démasqué 1 fois sur 1", text(header, R.id.tricheurScore))
        assertEquals("Le tricheur était Étienne Boisvert", text(header, R.id.tricheurIs))
        assertNotNull(image(header, R.id.tricheurImg))
        // Row n for n from 1 to 8 is question n, and row 9 is the cheater.
        assertEquals((1..8).map { "Question 0$it" } + "Le tricheur", rows.drop(1).map { text(it, R.id.label) })
        // Question 3, never answered, shows the same wrong_answer icon as the wrong answer to
        // question 2.
        assertEquals(listOf(R.drawable.right_answer, R.drawable.wrong_answer, R.drawable.wrong_answer, R.drawable.tricheur_answer),
                listOf(1, 2, 3, 9).map { res(rows[it], R.id.icon) })
        activity.onBackPressed()
        idle()
        assertTrue(activity.getCurrentFragment() is AccueilScreen)
    }

    @Test
    fun scorePictureByScore() {
        // start() then reset(), so that the score counts only this test's answers.
        GameManager.start()
        GameManager.reset()
        // Nine bare questions, each with one answer, the right one, so answer(q, true) always
        // finds it.
        val q = (1..9).map { Question(it, 0, 0, 0, 0, null, mutableListOf(Answer(1, null, true)), null, null) }
        // Reads the picture for a total of 9 after 0, 1, ..., 9 right answers: 0 to 3 give
        // apprenti, 4 to 6 intermediare, and 7 to 9 champion.
        val pictures = (0..9).map { n -> if (n > 0) answer(q[n - 1], true); GameManager.getScoreImage(9) }
        val (a, i, c) = listOf(R.drawable.apprenti, R.drawable.intermediare, R.drawable.champion)
        assertEquals(listOf(a, a, a, a, i, i, i, c, c, c), pictures)
    }

    @Test
    fun facebookShareOpensTheSdkDialogWithTheScoreAndItsPictureAtLeastOne() {
        shadowOf(app).grantPermissions(permission.INTERNET)
        // The Facebook SDK binds to the advertising-id service, which nothing provides here, so
        // binding to it is made to fail.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")
        val button = results()[0].findViewById<View>(R.id.facebookShare)
        // Clicks share and returns the params of the started Facebook dialog, checking each time
        // that an analytics hit labelled facebook went out.
        fun share(): Bundle {
            button.performClick()
            idle()
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(FacebookActivity::class.java.name, intent.component!!.className)
            assertEquals("facebook", tracked())
            return intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")!!.getBundle("params")!!
        }
        val params = share()
        assertEquals("http://www.broadcaster.example/shows/quiz/mobile", params.getString("link"))
        // A score of 0 still shares the picture named for 1 of 8, because the shared picture's
        // score is at least one.
        assertEquals("http://static.broadcaster.example/shows/quiz/mobile/images/pointage_1x8.jpg", params.getString("picture"))
        assertEquals("J’ai obtenu 0 sur 8 au jeu Le Tricheur !", params.getString("description"))
        (activity.getCurrentFragment() as ResultScreen).questions!!.take(2).forEach { answer(it, true) }
        assertEquals("J’ai obtenu 2 sur 8 au jeu Le Tricheur !", share().getString("description"))
    }

    @Test
    fun instagramShareSavesTheScorePictureOrOffersTheApp() {
        val button = results()[0].findViewById<View>(R.id.instagramShare)
        button.performClick()
        idle()
        // Without the Instagram app installed, the button opens the store page for it.
        assertEquals(Uri.parse("market://details?id=com.instagram.android"), shadowOf(app).nextStartedActivity.data)
        // Once the app is installed and storage is writable, the button shares the score picture
        // instead.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.instagram.android" })
        shadowOf(app).grantPermissions(permission.WRITE_EXTERNAL_STORAGE)
        button.performClick()
        idle(1000)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SEND, "image/*", "com.instagram.android"), listOf(intent.action, intent.type, intent.`package`))
        // EXTRA_STREAM is a file Uri, and the saved picture must exist and have content.
        val file = File((intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))!!.path!!)
        assertEquals("tricheurInstagram.jpg", file.name)
        assertTrue(file.length() > 0)
        assertEquals("instagram", tracked())
    }
}
