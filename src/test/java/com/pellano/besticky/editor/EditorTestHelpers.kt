package com.pellano.besticky.editor

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.getbase.floatingactionbutton.FloatingActionsMenu
import com.pellano.besticky.R
import com.pellano.besticky.startNext
import com.pellano.besticky.ui.dialogs.WaitFragment.Companion.WAIT_DIALOG_FRAGMENT
import com.pellano.besticky.ui.screen_create_sticker.CreateStickerActivity
import com.pellano.besticky.ui.screen_create_sticker.CreateStickerViewModel.FaceDetectState
import com.pellano.besticky.ui.screen_create_sticker.SelectCuttingFragment
import com.pellano.besticky.ui.screen_main.MainActivity
import com.pellano.besticky.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The subject of the test photo, in fractions of the photo: a red block on white. */
val SUBJECT = RectF(0.4f, 0.3f, 0.6f, 0.7f)

/** A photo as a user would pick it: a red block (SUBJECT) on a white ground, w x h, as a PNG file. */
fun photo(w: Int = 300, h: Int = 200, subject: RectF? = SUBJECT, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG): Uri {
    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    if (subject != null) {
        canvas.drawRect(subject.left * w, subject.top * h, subject.right * w, subject.bottom * h, Paint().apply { color = Color.RED })
    }
    val file = File(RuntimeEnvironment.getApplication().cacheDir, "photo_${w}x${h}_${subject != null}.$format")
    file.outputStream().use { bitmap.compress(format, 100, it) }
    return Uri.fromFile(file)
}

/** The main screen's "+" menu, its gallery entry, and the picker answering with the photo. */
fun openFromGallery(photo: Uri): CreateStickerActivity {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.findViewById<FloatingActionsMenu>(R.id.select_source_menu).expand()
    main.findViewById<View>(R.id.action_camera_roll).performClick()
    answerPicker(main, photo)
    return startNext(CreateStickerActivity::class.java)
}

/** The document picker the app started answers with the photo. */
fun answerPicker(activity: Activity, photo: Uri) {
    val picker = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
    assertEquals("image/*", picker.intent.type)
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo))
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun CreateStickerActivity.destination(): Int = Navigation.findNavController(this, R.id.fragment_container).currentDestination!!.id

fun CreateStickerActivity.screen(): Fragment =
    supportFragmentManager.findFragmentById(R.id.fragment_container)!!.childFragmentManager.primaryNavigationFragment!!

fun CreateStickerActivity.waitFor(destination: Int) {
    waitUntil("screen ${resources.getResourceEntryName(destination)}") { destination() == destination }
    idle()
}

fun CreateStickerActivity.waitDialogShown() =
    supportFragmentManager.findFragmentByTag(WAIT_DIALOG_FRAGMENT) != null ||
        (screen() as? SelectCuttingFragment)?.childFragmentManager?.findFragmentByTag(WAIT_DIALOG_FRAGMENT) != null

/** On the cutting screen, once the face check of the photo is done and its wait dialog gone. */
fun CreateStickerActivity.waitForCutting(): SelectCuttingFragment {
    waitFor(R.id.select_cutting_fragment)
    waitUntil("the face check") { createStickerModel.faceDetectState != FaceDetectState.IN_PROCESS && !waitDialogShown() }
    return screen() as SelectCuttingFragment
}

fun Fragment.click(id: Int) {
    requireView().findViewById<View>(id).performClick()
    idle()
}

/** One finger along the points (view coordinates): down at the first, moves, up at the last. */
fun View.drag(vararg points: Pair<Float, Float>) {
    val time = SystemClock.uptimeMillis()
    fun send(action: Int, p: Pair<Float, Float>) =
        dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, p.first, p.second, 0))
    send(MotionEvent.ACTION_DOWN, points.first())
    for (p in points.drop(1)) send(MotionEvent.ACTION_MOVE, p)
    send(MotionEvent.ACTION_UP, points.last())
    idle()
}

/** The straight line a..b in steps of at most 4 px, for a drag. */
fun line(a: Pair<Float, Float>, b: Pair<Float, Float>): Array<Pair<Float, Float>> {
    val steps = maxOf(1, (maxOf(Math.abs(b.first - a.first), Math.abs(b.second - a.second)) / 4).toInt())
    return Array(steps + 1) { a.first + (b.first - a.first) * it / steps to a.second + (b.second - a.second) * it / steps }
}

/**
 * The mask's alpha, read on a grid of its pixels, against what is expected there: kept (255) inside
 * [keep], removed (0) elsewhere. Pixels within [margin] (a fraction) of the border of [keep] are left
 * out, as soft edges are.
 */
fun assertMask(mask: Bitmap, margin: Float = 0.04f, keep: (x: Float, y: Float) -> Boolean?) {
    var checked = 0
    for (j in 0 until 50) for (i in 0 until 50) {
        val x = (i + 0.5f) / 50
        val y = (j + 0.5f) / 50
        val inside = keep(x, y) ?: continue
        val near = (-1..1).any { dx -> (-1..1).any { dy -> keep(x + dx * margin, y + dy * margin) != inside } }
        if (near) continue
        val alpha = Color.alpha(mask.getPixel((x * mask.width).toInt(), (y * mask.height).toInt()))
        assertTrue("mask at ($x, $y) is $alpha, expected ${if (inside) "kept" else "removed"}",
            if (inside) alpha >= 250 else alpha <= 5)
        checked++
    }
    assertTrue(checked > 1000)
}

fun RectF.has(x: Float, y: Float) = x >= left && x < right && y >= top && y < bottom
