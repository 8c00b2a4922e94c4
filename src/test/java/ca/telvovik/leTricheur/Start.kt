package ca.telvovik.leTricheur

import android.Manifest.permission
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.TextView
import com.intrasonics.Decoder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File

/**
 * The app's start under Robolectric, its host here: MainActivity launched as on a phone, driven by
 * the steps in -Dsteps ("wait MS", "tap ID_NAME", "hear CODEWORD", "play FROM TO" hears each second
 * of the show in turn, "back", "push TITLE|MESSAGE" sends GCM's broadcast and prints the
 * notifications it shows, "offline" and "online" set the network and send its broadcast), with the
 * microphone, the internet and storage allowed. After each step it prints the texts on screen and
 * writes target/start/N.png, dialogs included.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(permission.RECORD_AUDIO, permission.INTERNET, permission.WRITE_EXTERNAL_STORAGE, permission.READ_EXTERNAL_STORAGE)
        // Frames come as the clock moves on, instead of each frame moving the clock (15 ms a frame
        // while an animation runs), so that "wait" and "play" keep to the show's time.
        ShadowChoreographer.setPaused(true)
        // no Play services' advertising-id service here (the Facebook SDK binds to it)
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val steps = System.getProperty("steps", "wait 1500").split(';').map { it.trim() }.filter { it.isNotEmpty() }
        val notifications = app.getSystemService(NotificationManager::class.java)
        File("target/start").mkdirs()
        steps.forEachIndexed { n, step ->
            val words = step.split(Regex("\\s+"))
            println("== ${n + 1}. $step")
            when (words[0]) {
                "wait" -> idle(words[1].toLong())
                "tap" -> { roots().firstNotNullOf { it.findViewById<View>(app.resources.getIdentifier(words[1], "id", app.packageName)) }.performClick(); idle(300) }
                "hear" -> { Decoder.getInstance().hear(words[1].toLong()); idle(300) }
                "play" -> for (second in words[1].toLong()..words[2].toLong()) { Decoder.getInstance().hear(second); idle(1000) }
                "back" -> { activity.onBackPressed(); idle(300) }
                "push" -> {
                    val shown = shadowOf(notifications).allNotifications
                    val parts = step.substringAfter(' ').split('|')
                    push(parts[0].ifEmpty { null }, parts.getOrNull(1))
                    (shadowOf(notifications).allNotifications - shown).forEach {
                        println("   notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""}")
                    }
                }
                "offline", "online" -> network(words[0] == "online")
                else -> throw IllegalArgumentException("unknown step: $step")
            }
            roots().forEach { texts(it).forEach { text -> println("   $text") } }
            File("target/start/${n + 1}.png").outputStream().use { screenshot(activity.window.decorView).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun roots(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun screenshot(decor: View): Bitmap {
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots().forEach { root ->
            val params = root.layoutParams as WindowManager.LayoutParams
            if (root !== decor && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val frame = Rect()
            Gravity.apply(params.gravity, root.width, root.height, Rect(0, 0, decor.width, decor.height), frame)
            canvas.save()
            canvas.translate(if (root === decor) 0f else frame.left.toFloat(), if (root === decor) 0f else frame.top.toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }
}
