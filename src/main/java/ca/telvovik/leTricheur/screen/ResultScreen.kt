/*
 * Shows the end-of-game results as a list whose first row is a score header and whose other rows
 * each mark one question as right or wrong. onViewCreated subscribes to DataStore.questions, keeps
 * the list in the questions field and refreshes the adapter on the UI thread. The adapter and view
 * holder read that field, and they read the user's answers from GameManager. The header also zips
 * the questions with the tricheur stream to show both scores and the tricheur's identity. It also
 * wires a Facebook link share and an Instagram share, which renders the score area to a JPEG file
 * and sends it in an intent.
 */
package ca.telvovik.leTricheur.screen

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ca.telvovik.leTricheur.MainActivity
import ca.telvovik.leTricheur.R
import ca.telvovik.leTricheur.data.DataStore
import ca.telvovik.leTricheur.data.GameManager
import ca.telvovik.leTricheur.data.model.Question
import ca.telvovik.leTricheur.event.TrackEventEvent
import ca.dorbevan.core.BaseScreen
import ca.dorbevan.core.extension.Consts
import ca.dorbevan.core.extension.alert
import ca.dorbevan.core.extension.getAsBitmap
import ca.dorbevan.core.extension.colorRes
import ca.dorbevan.core.extension.dismissProgress
import ca.dorbevan.core.extension.format
import ca.dorbevan.core.extension.hasInstagram
import ca.dorbevan.core.extension.i
import ca.dorbevan.core.extension.e
import ca.dorbevan.core.extension.inflateLayout
import ca.dorbevan.core.extension.isEven
import ca.dorbevan.core.extension.offerApp
import ca.dorbevan.core.extension.onClick
import ca.dorbevan.core.extension.postEvent
import ca.dorbevan.core.extension.save
import ca.dorbevan.core.extension.setRemoteImage
import ca.dorbevan.core.extension.showProgress
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.tbruyelle.rxpermissions.RxPermissions
import java.io.File
import kotlinx.android.synthetic.main.adapter_question.view.*
import kotlinx.android.synthetic.main.adapter_success_header.view.*
import kotlinx.android.synthetic.main.fragment_result.*
import nl.komponents.kovenant.then
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.promiseOnUi
import nl.komponents.kovenant.ui.successUi

class ResultScreen : BaseScreen<MainActivity>() {
    /**
     * Created on first use, when the Facebook button is clicked, and then shared by every
     * ShareDialog opened from this screen.
     */
    val callbackManager: CallbackManager by lazy { CallbackManager.Factory.create() }
    /**
     * Stays null until DataStore.questions emits; the adapter only shows the header row while it
     * is null.
     */
    var questions: List<Question>? = null
    var questionAdapter: QuestionAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_result, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The SDK is initialised here, before the header's share button can build a ShareDialog.
        FacebookSdk.sdkInitialize(activity.applicationContext)
        mainActivity.setHeader(getString(R.string.game_in_complete))
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        questionAdapter = QuestionAdapter()
        recyclerView.adapter = questionAdapter
        // notifyDataSetChanged goes through promiseOnUi so the adapter is only touched on the UI
        // thread, whatever thread the emission comes in on.
        DataStore
                .questions
                .subscribe {
                    questions = it
                    promiseOnUi {
                        questionAdapter?.notifyDataSetChanged()
                    }
                }
    }

    /**
     * Pops back to the root screen, then posts BackPressedOnResultScreen; it always returns true.
     */
    override fun doBack(): Boolean {
        i(this, "backPressed on ResultScreen")
        mainActivity.popToRoot1()
        postEvent(BackPressedOnResultScreen())
        return true
    }

    /**
     * Row 0 is the header, and each row n ≥ 1 shows questions[n - 1].
     */
    inner class QuestionAdapter : RecyclerView.Adapter<QuestionViewHolder>() {
        override fun getItemCount(): Int {
            // Counts one extra row for the header: 10 questions give 11 rows, and a null list
            // gives just the header.
            return (questions?.count() ?: 0) + 1
        }

        /**
         * View type 0 inflates the header layout and any other type the question layout, but both
         * rows use the same holder class.
         */
        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): QuestionViewHolder? {
            return QuestionViewHolder(inflateLayout(
                    if (viewType == 0) R.layout.adapter_success_header
                    else R.layout.adapter_question, parent))
        }

        override fun onBindViewHolder(holder: QuestionViewHolder, position: Int) {
            if (position == 0) {
                holder.bindHeader()
            } else {
                // Rows past 0 exist only once questions is non-null, because getItemCount returns
                // 1 while it is null.
                val qs = questions!!
                val question = qs[position - 1]
                // Number among the regular questions only (types 0..2), 1-based
                val questionNumber = qs.filter { it.questionType in 0..2 }.indexOf(question) + 1
                // Passes the list index, not the question number, so the row stripes alternate
                // over every row, including tricheur ones.
                holder.bindQuestion(question, position - 1, questionNumber)
            }
        }

        override fun getItemViewType(position: Int): Int {
            return if (position == 0) 0 else 1
        }
    }

    inner class QuestionViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bindQuestion(question: Question, position: Int, index: Int) {
            // A question with no recorded answer counts as wrong, because a null answer falls back
            // to false below.
            val answer = GameManager.getUserAnswerByQuestionId(question.id)
            if (question.questionType in 0..2) {
                // The number is padded to two digits, so 3 shows as "03".
                itemView.label.text = getString(R.string.question_number) +
                        " " + index.format("%02d")
                itemView.icon.setImageResource(if (answer?.right ?: false) R.drawable.right_answer
                else R.drawable.wrong_answer)
            } else {
                // Any type outside 0..2 is shown as a tricheur question with its own icons.
                itemView.label.text = getString(R.string.question_tricheur)
                itemView.icon.setImageResource(if (answer?.right ?: false) R.drawable.tricheur_answer
                else R.drawable.tricheur_answer_bad)
            }
            // Even list indexes get lightBlue and odd ones veryLightBlue, so index 0 is lightBlue.
            itemView.setBackgroundColor(colorRes(
                    if (position.isEven()) R.color.lightBlue
                    else R.color.veryLightBlue))
        }

        /**
         * Subscribes each time a header is bound. The zip pairs each questions emission with a
         * tricheur emission before any of the header views are filled.
         */
        fun bindHeader() {
            i(this, "bindHeader")
            DataStore.questions
                    .zipWith(DataStore.tricheur,
                            { questions, tricheur ->
                                val mainAnswers = GameManager.getMainAnswers()
                                val tricheurAnswers = GameManager.getTricheurAnswers()

                                // Shows right main answers over regular questions, for example 5
                                // right of 8 questions of types 0..2.
                                promiseOnUi {
                                    itemView.score.text = getString(
                                            R.string.score,
                                            mainAnswers.count { it.right },
                                            questions.count { it.questionType in 0..2 }
                                    )

                                    // Shows right tricheur guesses over the number of type-3
                                    // questions.
                                    itemView.tricheurScore.text = getString(R.string.you_guessed_x_on_y,
                                            tricheurAnswers.count { it.right },
                                            questions.count { it.questionType == 3 })
                                }

                                // Returns the tricheur so the subscriber below gets it for the
                                // image and name.
                                tricheur
                            })
                    .subscribe {
                        i(this, "tricheur: ${it.toString()}")
                        promiseOnUi {
                            // The score image comes from GameManager.getScoreImage, called with
                            // the count of regular questions, or 8 while questions is null.
                            itemView.image.setImageResource(
                                    GameManager.getScoreImage(
                                            questions?.count { it.questionType in 0..2 } ?: 8
                                    )
                            )

                            // Loads the tricheur's picture from its imgUrl and puts the full name
                            // into the "tricheur is" text.
                            itemView.tricheurImg.setRemoteImage(it.imgUrl)
                            itemView.tricheurIs.text = getString(R.string.tricheuris, it.fullName)
                        }
                    }


            itemView.facebookShare.onClick {
                // Each click builds a new dialog. Its callbacks do nothing, so success, cancel and
                // error all end the same way.
                val shareDialog = ShareDialog(activity)
                shareDialog.registerCallback(callbackManager, object : FacebookCallback<Sharer.Result> {
                    override fun onSuccess(result: Sharer.Result) {
                    }

                    override fun onCancel() {
                    }

                    override fun onError(error: FacebookException) {
                    }
                })

                // The picture's score is clamped to at least 1, so with no right answers the image
                // URL ends in "pointage_1x8.jpg". The description gives the real score.
                val rightAnswers = GameManager.getMainAnswers().count { it.right }
                // For example, 6 right answers give score 6, and 0 right answers give score 1.
                val score = Math.max(rightAnswers, 1)

                // The description uses the real count of right answers and the number of regular
                // questions, or 0 questions if the list is still null.
                val content = ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse("http://www.broadcaster.example/shows/quiz/mobile"))
                        .setImageUrl(Uri.parse("http://static.broadcaster.example/shows/quiz/mobile/images/pointage_" + score + "x8.jpg"))
                        .setContentTitle(getString(R.string.share_title))
                        .setContentDescription(getString(R.string.share_message,
                                rightAnswers,
                                questions?.count { it.questionType in 0..2 } ?: 0))
                        .build()

                // AUTOMATIC mode lets the Facebook SDK choose how the dialog is shown.
                shareDialog.show(content, ShareDialog.Mode.AUTOMATIC)
                // The share event is posted as soon as the dialog is shown, whatever the user then
                // does.
                postEvent(TrackEventEvent.SHARE_FACEBOOK)
            }

            itemView.instagramShare.onClick {
                // If Instagram is not installed, the click goes to offerApp instead of sharing.
                if (hasInstagram()) {
                    val rxPermission = RxPermissions.getInstance(activity);
                    // The emitted boolean is the grant result; when it is false nothing happens.
                    rxPermission.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .subscribe {
                                if (it) {
                                    // The score picture is drawn on the UI thread, where its
                                    // views live; the file is written on a worker.
                                    promiseOnUi { showProgress(R.string.loading); itemView.scoreContainer.getAsBitmap() }
                                            .then { bitmap ->
                                                val extStorageDirectory = Environment.getExternalStorageDirectory().toString()
                                                // The file name is fixed, so each share writes to
                                                // the same file in external storage.
                                                val file = File(extStorageDirectory, "tricheurInstagram.jpg")
                                                // createNewFile leaves an existing file in place and
                                                // returns false, so the bitmap is then saved into
                                                // the same file.
                                                file.createNewFile()
                                                bitmap.save(file)
                                                // The file URI becomes the promise value that
                                                // successUi receives.
                                                Uri.fromFile(file)
                                            }
                                            .successUi {
                                                val share = Intent(Intent.ACTION_SEND)
                                                share.type = "image/*"
                                                share.putExtra(Intent.EXTRA_STREAM, it)
                                                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                // Read access to the URI is granted to the Instagram
                                                // package directly, as well as through the intent
                                                // flag.
                                                mainActivity.grantUriPermission(Consts.instagramPackage,
                                                        it,
                                                        Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                // Setting the package sends the intent to Instagram
                                                // only, without a chooser.
                                                share.`package` = Consts.instagramPackage
                                                // Only on API 23 does an alert come first, and
                                                // Instagram is started from its confirm button.
                                                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                                                    alert(R.string.instagram_permission_title,
                                                            R.string.instagram_permission,
                                                            R.string.instagram_permission_ok) {
                                                        startActivity(share)
                                                    }
                                                } else {
                                                    startActivity(share)
                                                }
                                                // Posted after startActivity or, on API 23, once the
                                                // alert is shown, before the user confirms.
                                                postEvent(TrackEventEvent.SHARE_INSTAGRAM)
                                            }
                                            .failUi {
                                                // Errors from drawing the bitmap or writing the file
                                                // are logged here, and no share starts.
                                                e("Crap", it)
                                            }
                                            .alwaysUi {
                                                // Runs on both success and failure, so the progress
                                                // shown before drawing the bitmap is always closed.
                                                dismissProgress()
                                            }
                                }
                            }
                } else {
                    // offerApp is given Instagram's package name when the app is missing.
                    offerApp(Consts.instagramPackage)
                }

            }
        }
    }
}
