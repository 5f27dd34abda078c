package com.pellano.besticky

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.pellano.besticky.export.telegram.TelegramAddPackTask
import com.pellano.besticky.ui.screen_main.user_packs.webmUploadUrl
import com.pellano.besticky.utilities.Utilities
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.content.ContentServer
import stubs.telegram.BotApiServer
import stubs.webm.WebmUploadServer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The app's start, with Robolectric as the Android host: `mvn -B test -Dtest=StartApp`.
 * The manifest's Application has run when this starts; the launcher activity is started from the
 * launcher intent, each activity the app starts after it is started too, and the main looper runs
 * until nothing new comes up. Each activity's name is printed and its window is written to
 * target/screens/. Like a user on a first start, it confirms the consent dialog.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val content = ContentServer.start(File("stubs/content"), 0)
        Utilities.setUrl(content.baseUrl)
        val bot = BotApiServer.start(0)
        TelegramAddPackTask.setApiUrl(bot.baseUrl)
        val upload = WebmUploadServer.start(0)
        webmUploadUrl = upload.baseUrl
        try {
            launch()
        } finally {
            content.stop()
            bot.stop()
            upload.stop()
        }
    }

    private fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activities = mutableListOf<Activity>()
        activities += Robolectric.buildActivity(activityClass(launcher.component!!.className), launcher).setup().get()
        var quiet = 0
        while (quiet < 30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
            confirmConsent(activities.last())
            val next = shadowOf(app).nextStartedActivity
            if (next == null) {
                quiet++
                continue
            }
            quiet = 0
            activities += Robolectric.buildActivity(activityClass(next.component!!.className), next).setup().get()
        }
        val screens = File("target/screens").apply { mkdirs() }
        activities.forEachIndexed { index, activity ->
            println("Activity up: " + activity.javaClass.name + if (activity.isFinishing) " (finished)" else "")
            screenshot(activity, File(screens, "%02d-%s.png".format(index + 1, activity.javaClass.simpleName)))
        }
    }

    private fun confirmConsent(activity: Activity) {
        val dialog = (activity as? FragmentActivity)?.supportFragmentManager
            ?.findFragmentByTag("gdpr_dialog_fragment") ?: return
        dialog.view?.findViewById<android.view.View>(R.id.button_continue)?.performClick()
    }

    @Suppress("UNCHECKED_CAST")
    private fun activityClass(name: String) = Class.forName(name) as Class<Activity>

    private fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
