package com.pellano.besticky.editor

import android.graphics.Bitmap
import android.graphics.RectF
import android.view.View
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.R
import com.pellano.besticky.allowDialogs
import com.pellano.besticky.emptyStores
import com.pellano.besticky.render.RenderOld
import com.pellano.besticky.ui.screen_create_sticker.CreateStickerActivity
import com.pellano.besticky.ui.screen_create_sticker.SelectCuttingFragment
import com.pellano.besticky.ui.screen_create_sticker.shape_mask.ShapesAdapter
import com.pellano.besticky.ui.shop.ShopActivity
import com.pellano.besticky.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Each way of cutting the subject out of the photo, from the main screen's gallery entry and the
 * centred crop: the mask each leaves in the render, and the step it moves on to.
 */
@RunWith(RobolectricTestRunner::class)
class EditorCutTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var editor: CreateStickerActivity
    private lateinit var cutting: SelectCuttingFragment

    /** The red block in the square the centred crop gives (x 50..250 of the 300 x 200 photo). */
    private val subject = RectF(0.35f, 0.3f, 0.65f, 0.7f)
    private val mask: Bitmap get() = RenderOld.getInstance().maskBitmap

    @Before
    fun setUp() {
        emptyStores()
        allowDialogs()
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES)
        editor = openFromGallery(photo())
        editor.waitFor(R.id.crop_fragment)
        editor.screen().click(R.id.button_crop)
        cutting = editor.waitForCutting()
    }

    private fun smartCut() {
        cutting.click(R.id.button_smart)
        editor.waitFor(R.id.erase_restore_fragment)
        waitUntil("the wait dialog to go") { !editor.waitDialogShown() }
    }

    private fun assertTextStep(manual: Boolean) {
        editor.waitFor(R.id.add_text_fragment)
        assertEquals(manual, editor.screen().requireArguments().getBoolean("isManual"))
    }

    @Test
    fun smartCutMasksTheSubject() {
        smartCut()
        assertEquals(Bitmap.Config.ALPHA_8, mask.config)
        assertMask(mask) { x, y -> subject.has(x, y) }
    }

    @Test
    fun eraseAndRestoreChangeTheMaskUnderTheBrush() {
        smartCut()
        val screen = editor.screen()
        val view = screen.requireView().findViewById<View>(R.id.erase_restore_view)
        // The square photo fills the view's width, centred in its height.
        val w = view.width.toFloat()
        val top = (view.height - w) / 2
        fun at(x: Float, y: Float) = x * w to top + y * w
        // The biggest brush: 50 px on the view, 0.156 of the photo.
        screen.requireView().findViewById<SeekBar>(R.id.seek_bar).progress = 9
        val r = 50f / w / 2
        view.drag(*line(at(0.2f, 0.5f), at(0.8f, 0.5f)))
        screen.click(R.id.button_restore)
        view.drag(*line(at(0.2f, 0.15f), at(0.8f, 0.15f)))
        screen.click(R.id.button_done)
        assertTextStep(false)
        fun under(y0: Float, x: Float, y: Float) = hypot(x - max(0.2f, min(0.8f, x)), y - y0) < r
        assertMask(mask, margin = 0.025f) { x, y -> (subject.has(x, y) && !under(0.5f, x, y)) || under(0.15f, x, y) }
    }

    @Test
    fun manualTraceMasksWhatWasTraced() {
        cutting.click(R.id.button_manual)
        editor.waitFor(R.id.manual_mask_fragment)
        val screen = editor.screen()
        val view = screen.requireView().findViewById<View>(R.id.manual_mask_view)
        // The photo is fitted into the view, centred.
        val side = min(view.width, view.height).toFloat()
        fun at(x: Float, y: Float) = (view.width - side) / 2 + x * side to (view.height - side) / 2 + y * side
        // Once round the subject, a circle back to where the finger went down.
        val circle = Array(121) { at(0.5f + 0.3f * cos(it * PI.toFloat() / 60), 0.5f + 0.3f * sin(it * PI.toFloat() / 60)) }
        val done = screen.requireView().findViewById<View>(R.id.button_done)
        // Let go away from the start point, the outline stays open; it goes on from where it stopped.
        view.drag(*circle.copyOfRange(0, 60))
        assertFalse(done.isEnabled)
        assertEquals(View.VISIBLE, screen.requireView().findViewById<View>(R.id.help_message_view).visibility)
        view.drag(*circle.copyOfRange(59, 121))
        assertTrue(done.isEnabled)
        screen.click(R.id.button_done)
        assertTextStep(true)
        assertEquals(RenderOld.getInstance().sourceBitmap.width, mask.width)
        assertMask(mask) { x, y -> hypot(x - 0.5f, y - 0.5f) < 0.3f }
    }

    private fun pickShape(name: Int): ShapesAdapter {
        val list = editor.screen().requireView().findViewById<RecyclerView>(R.id.recycler_view)
        val adapter = list.adapter as ShapesAdapter
        val index = adapter.shapesData.indexOfFirst { it.nameResId == name }
        list.scrollToPosition(index)
        idle()
        list.findViewHolderForAdapterPosition(index)!!.itemView.findViewById<View>(R.id.button_view).performClick()
        idle()
        return adapter
    }

    @Test
    fun shapeCutMasksTheShapeAndKeepsWhereThePhotoWasMoved() {
        cutting.click(R.id.button_shapes)
        editor.waitFor(R.id.shapes_mask_fragment)
        pickShape(R.string.Circle)
        val image = editor.screen().requireView().findViewById<View>(R.id.image)
        // One finger moves the photo 40 px right and 20 px down on the view.
        image.drag(*line(100f to 100f, 140f to 120f))
        editor.screen().click(R.id.button_done)
        assertTextStep(false)
        // The circle's mask, 512 px, inset by 0.0243 each side: radius 0.45 of the rest.
        assertEquals(512, mask.width)
        val r = 0.45f * (1 - 2 * 0.0243f)
        assertMask(mask) { x, y -> hypot(x - 0.5f, y - 0.5f) < r }
        // The photo's placement, in the photo's pixels.
        val values = FloatArray(9).also { RenderOld.getInstance().sourceBitmapMatrix.getValues(it) }
        val scale = 200f / image.width
        assertEquals(40 * scale, values[2], 0.5f)
        assertEquals(20 * scale, values[5], 0.5f)
    }

    @Test
    fun paidShapeOpensTheShopForAnUnpaidUser() {
        cutting.click(R.id.button_shapes)
        editor.waitFor(R.id.shapes_mask_fragment)
        pickShape(R.string.Berry)
        assertEquals(View.VISIBLE, editor.screen().requireView().findViewById<View>(R.id.button_premium).visibility)
        editor.screen().click(R.id.button_done)
        assertEquals(ShopActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(R.id.shapes_mask_fragment, editor.destination())
    }

    @Test
    fun skipKeepsTheWholePhoto() {
        cutting.click(R.id.button_skip)
        assertTextStep(false)
        assertMask(mask) { _, _ -> true }
    }
}
