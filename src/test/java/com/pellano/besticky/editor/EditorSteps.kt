package com.pellano.besticky.editor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.pellano.besticky.CommonFragment
import com.pellano.besticky.R
import com.pellano.besticky.allowDialogs
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.loader.DataLoader
import com.pellano.besticky.startNext
import com.pellano.besticky.ui.screen_create_sticker.AddTextFragment
import com.pellano.besticky.ui.screen_create_sticker.CreateStickerActivity
import com.pellano.besticky.ui.screen_create_sticker.SelectCuttingFragment
import com.pellano.besticky.ui.screen_create_sticker.text.CreateTextDialog
import com.pellano.besticky.ui.screen_main.MainActivity
import com.pellano.besticky.utilities.createStickerInPack
import com.pellano.besticky.waitUntil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** Steps the editor tests share: a photo, the editor opened from the main screen, taps and drags. */

private val app get() = RuntimeEnvironment.getApplication()


/** A square photo of a light disc on a plain background (the face the ML Kit stand-in finds), or the background alone. */
fun discPhoto(disc: Int? = Color.rgb(240, 190, 150), background: Int = Color.rgb(40, 90, 200)): Uri {
    val bmp = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    canvas.drawColor(background)
    if (disc != null) canvas.drawOval(130f, 90f, 270f, 300f, Paint().apply { color = disc })
    val file = File(app.cacheDir, "photo.png")
    FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file)
}

/** The bundled packs, as the launch loads them offline. */
fun loadBundledContent() {
    DataLoader.updateTemplatesDb(true, null)
    DataLoader.updateStickerDb(true, null)
    DataLoader.getInstance().executor.submit {}.get()
    DataLoader.getInstance().executor2.submit {}.get()
    idle()
}

/** The main screen's "camera roll" button, then the picker returns the photo. */
fun openEditor(photo: Uri): CreateStickerActivity {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    main.findViewById<View>(R.id.action_camera_roll).performClick()
    val pick = shadowOf(main).nextStartedActivityForResult
    shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
    return startNext(CreateStickerActivity::class.java).also { editor ->
        waitUntil("the cutting screen") { screen(editor) is SelectCuttingFragment }
    }
}

fun screen(editor: CreateStickerActivity): Fragment =
    editor.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.childFragmentManager.primaryNavigationFragment!!

/** The whole photo kept (Skip), then the text step. */
fun skipToText(editor: CreateStickerActivity): View {
    tap(screen(editor).requireView().findViewById(R.id.button_skip))
    waitUntil("the text screen") { screen(editor) is AddTextFragment }
    return screen(editor).requireView()
}

/** A tap as a user makes it, a while after the last one (screens and dialogs drop taps within a second of the last, by the wall clock). */
fun tap(view: View) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
    allowDialogs()
    (view.context as? FragmentActivity)?.supportFragmentManager?.fragments
        ?.flatMap { listOf(it) + it.childFragmentManager.fragments + it.childFragmentManager.fragments.flatMap { c -> c.childFragmentManager.fragments } }
        ?.forEach { (it as? CommonFragment)?.lastClickTime = 0 }
    view.performClick()
    idle()
}

fun pick(list: RecyclerView, position: Int) {
    idle()
    list.scrollToPosition(position)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    tap(list.findViewHolderForAdapterPosition(position)!!.itemView)
}

/** One finger down at the first point, moved to the next ones, lifted at the last. */
fun drag(view: View, vararg points: Float) {
    val t = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, points[0], points[1], 0))
    for (i in 2 until points.size step 2) {
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 5L, MotionEvent.ACTION_MOVE, points[i], points[i + 1], 0))
    }
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + points.size * 5L, MotionEvent.ACTION_UP, points[points.size - 2], points[points.size - 1], 0))
    idle()
}

/** The text dialog the screen starts, filled in and confirmed; its result goes back to the editor. */
fun enterText(editor: CreateStickerActivity, text: String): CreateTextDialog {
    val request = shadowOf(editor).nextStartedActivityForResult
    val dialog = Robolectric.buildActivity(CreateTextDialog::class.java, request.intent).setup().get()
    dialog.findViewById<EditText>(R.id.text_edit).setText(text)
    dialog.findViewById<View>(R.id.button_done).performClick()
    shadowOf(editor).receiveResult(request.intent, shadowOf(dialog).resultCode, shadowOf(dialog).resultIntent)
    idle()
    return dialog
}

/** Pixels of about this colour, opaque. */
fun count(bmp: Bitmap, color: Int): Int {
    var n = 0
    for (y in 0 until bmp.height) for (x in 0 until bmp.width) {
        if (near(bmp.getPixel(x, y), color)) n++
    }
    return n
}

fun near(c: Int, color: Int) = Color.alpha(c) > 200 && Math.abs(Color.red(c) - Color.red(color)) +
        Math.abs(Color.green(c) - Color.green(color)) + Math.abs(Color.blue(c) - Color.blue(color)) < 40

/** A sticker put into the pack the way the app saves one. */
fun stickerIn(packId: String, color: Int = Color.RED) {
    val bmp = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    FileOutputStream(File(app.filesDir, "sticker_tmp.png")).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    FileOutputStream(File(app.filesDir, "sticker_tmp.webp")).use { bmp.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, it) }
    createStickerInPack(packId, "\uD83D\uDE00", null, null)
}

/** Play reports a purchase, as after a user bought premium. */
fun buyPremium() = BillingManager.onPurchasesUpdated(ok(), mutableListOf(Purchase(
    """{"orderId":"o1","packageName":"${app.packageName}","productId":"premium.in_app.all","purchaseTime":1,"purchaseState":0,"purchaseToken":"t1","acknowledged":true}""", "")))

private fun ok() = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
