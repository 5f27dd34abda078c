package com.pellano.besticky.editor

import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.R
import com.pellano.besticky.allowDialogs
import com.pellano.besticky.emptyStores
import com.pellano.besticky.render.layers.BitmapStaticWebLayer
import com.pellano.besticky.render.layers.TextLayer
import com.pellano.besticky.ui.screen_create_sticker.text.CreateTextDialog
import com.pellano.besticky.ui.screen_create_sticker.text.LayerContainerView
import com.pellano.besticky.ui.screen_create_sticker.text.StickerLayerView
import com.pellano.besticky.ui.shop.ShopActivity
import com.pellano.besticky.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The text step's layers: text and add-on stickers placed, styled, moved and removed. */
@RunWith(RobolectricTestRunner::class)
class LayerTest {

    @Before
    fun setUp() {
        emptyStores()
        allowDialogs()
    }

    @Test
    fun textLayerIsMovedScaledRotatedEditedAgainAndDeleted() {
        val editor = openEditor(discPhoto())
        val text = skipToText(editor)
        tap(text.findViewById(R.id.button_text))
        // No text, no layer: the dialog stays.
        val empty = Robolectric.buildActivity(CreateTextDialog::class.java, shadowOf(editor).peekNextStartedActivityForResult().intent).setup().get()
        empty.findViewById<View>(R.id.root_view).performClick()
        assertFalse(empty.isFinishing)
        enterText(editor, "Hi")
        val layers = text.findViewById<LayerContainerView>(R.id.layer_container)
        val sticker = layers.getChildAt(0) as StickerLayerView
        val layer = sticker.layer as TextLayer
        pick(text.findViewById<View>(R.id.text_toolbar).findViewById(R.id.recycler_view), 6)
        tap(text.findViewById<View>(R.id.text_toolbar).findViewById(R.id.button_font))
        pick(text.findViewById<View>(R.id.text_toolbar).findViewById(R.id.recycler_view), 2)
        tap(text.findViewById<View>(R.id.text_toolbar).findViewById(R.id.button_align))
        pick(text.findViewById<View>(R.id.text_toolbar).findViewById(R.id.recycler_view), 0)
        assertEquals(6, layer.textColorIndex)
        assertEquals(2, layer.fontIndex)
        assertEquals(Gravity.START, layer.textAlign)

        // Moved by a drag inside it, then scaled and turned by the handle at its lower right corner.
        val p = sticker.testPoints.clone()
        drag(sticker, (p[0] + p[4]) / 2, (p[1] + p[5]) / 2, (p[0] + p[4]) / 2 + 20, (p[1] + p[5]) / 2 + 10)
        assertEquals(p[0] + 20, sticker.testPoints[0], 0.5f)
        assertEquals(p[1] + 10, sticker.testPoints[1], 0.5f)
        val handle = sticker.testPoints[4] + 16 to sticker.testPoints[5] + 16
        drag(sticker, handle.first, handle.second, handle.first + 10, handle.second + 30, handle.first + 20, handle.second + 60)
        assertTrue(layer.scale > 1.2f)
        assertTrue(Math.abs(sticker.testPoints[1] - sticker.testPoints[3]) > 2) // its top edge no longer level

        // A second tap on the text opens it again, with its text and its font marked.
        val c = sticker.testPoints
        drag(sticker, (c[0] + c[4]) / 2, (c[1] + c[5]) / 2)
        drag(sticker, (c[0] + c[4]) / 2, (c[1] + c[5]) / 2)
        assertEquals("Hi", shadowOf(editor).peekNextStartedActivityForResult().intent.getStringExtra(CreateTextDialog.TEXT))
        val again = enterText(editor, "Hey")
        val fonts = again.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(View.VISIBLE, fonts.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.point_view).visibility)
        assertEquals(View.INVISIBLE, fonts.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.point_view).visibility)
        assertEquals("Hey", layer.text)
        assertEquals(1, layers.childCount)

        // Back closes the toolbar; a tap on the text while it fades out opens it again.
        val toolbar = text.findViewById<View>(R.id.text_toolbar)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        assertEquals(View.VISIBLE, toolbar.visibility)
        editor.onBackPressedDispatcher.onBackPressed()
        drag(sticker, (c[0] + c[4]) / 2, (c[1] + c[5]) / 2)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        assertEquals(View.VISIBLE, toolbar.visibility)

        // The trash handle at its upper left corner removes it.
        val inverse = android.graphics.Matrix().also { layer.canvasMatrix.invert(it) }
        val corner = floatArrayOf(0f, 0f).also { layer.canvasMatrix.mapPoints(it, localTrash(sticker, inverse)) }
        drag(sticker, corner[0], corner[1])
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        assertEquals(0, layers.childCount)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Skip), text.findViewById<TextView>(R.id.button_done).text)
    }

    /** The trash handle sits on the edit frame's upper left corner, 16 dp out from the text (layer space). */
    private fun localTrash(sticker: StickerLayerView, inverse: android.graphics.Matrix): FloatArray {
        val pts = sticker.testPoints.copyOf(2)
        inverse.mapPoints(pts)
        return floatArrayOf(pts[0] - 16, pts[1] - 16)
    }

    @Test
    fun addOnStickerIsAddedAndFlippedAndPaidOnesOpenTheShop() {
        loadBundledContent()
        val editor = openEditor(discPhoto())
        val text = skipToText(editor)
        tap(text.findViewById(R.id.button_addons))
        idle()
        val addons = text.findViewById<View>(R.id.addons_toolbar)
        val packs = addons.findViewById<RecyclerView>(R.id.recycler_view_packs)
        val content = addons.findViewById<RecyclerView>(R.id.recycler_view_content)
        // The first pack is the animated one, paid: an unpaid user is sent to the shop.
        tap(packs.getChildAt(0).findViewById(R.id.button_view))
        assertEquals(View.VISIBLE, text.findViewById<View>(R.id.button_premium).visibility)
        pick(content, 0)
        assertEquals(ShopActivity::class.java.name, shadowOf(editor).nextStartedActivity.component!!.className)
        val layers = text.findViewById<LayerContainerView>(R.id.layer_container)
        assertEquals(0, layers.childCount)

        // A free static one is added, and its flip handle mirrors it.
        tap(packs.getChildAt(1).findViewById(R.id.button_view))
        pick(content, 0)
        waitUntil("the add-on") { layers.childCount == 1 }
        val sticker = layers.getChildAt(0) as StickerLayerView
        assertTrue(sticker.layer is BitmapStaticWebLayer)
        val p = sticker.testPoints
        drag(sticker, p[2] + 16, p[3] - 16)
        assertTrue(sticker.layer.flip)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Done), text.findViewById<TextView>(R.id.button_done).text)
    }
}
