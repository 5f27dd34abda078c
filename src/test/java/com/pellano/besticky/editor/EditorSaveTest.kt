/*
 * Drives the sticker editor from the text step to a saved sticker and checks what lands on disk,
 * in the database and on the main screen. The shared steps do the driving: openEditor picks a
 * photo from the gallery, skipToText keeps the whole photo, and tap and pick press buttons and
 * list rows. startNext then picks up the save screen or the main screen the app starts. After the
 * save, saved() looks up the pack by name and returns its folder under filesDir and its only
 * sticker. Colours are matched with near(), so the pixel counts allow for small shifts from
 * compression and blending.
 */
package com.pellano.besticky.editor

import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.BitmapDrawable
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import android.widget.ImageView
import com.pellano.besticky.ui.screen_main.MainActivity
import com.pellano.besticky.ui.screen_main.user_packs.StickerViewHolder
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.R
import com.pellano.besticky.allowDialogs
import com.pellano.besticky.bgColors
import com.pellano.besticky.borderColors
import com.pellano.besticky.colors
import com.pellano.besticky.database.data.Sticker
import com.pellano.besticky.database.data.StickerPack
import com.pellano.besticky.emptyStores
import com.pellano.besticky.forgetPremium
import com.pellano.besticky.startNext
import com.pellano.besticky.ui.SaveActivity
import com.pellano.besticky.ui.dialogs.CREATE_PACK_DIALOG_FRAGMENT
import com.pellano.besticky.ui.dialogs.MessageFragment
import com.pellano.besticky.ui.screen_create_sticker.AddAnimationOutlineFragment
import com.pellano.besticky.ui.screen_create_sticker.AddOutlineFragment
import com.pellano.besticky.ui.screen_create_sticker.CreateStickerActivity
import com.pellano.besticky.utilities.createPack
import com.pellano.besticky.waitUntil
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import javax.imageio.ImageIO

/** From the text step through the outline to a sticker saved in a pack, static and animated. */
@RunWith(RobolectricTestRunner::class)
class EditorSaveTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Runs before each test, so every test starts from the same emptied state.
        emptyStores()
        allowDialogs()
    }

    /**
     * Runs after each test, so the purchase buyPremium records in the animated test does not carry
     * over to another test.
     */
    @After
    fun tearDown() = forgetPremium()

    @Test
    fun staticStickerWithTextAndOutlineIsSavedIntoANewPack() {
        // This pack exists only so that a pack is already there when the sticker is saved.
        createPack("Old", "Me")
        val editor = openEditor(discPhoto())
        val text = skipToText(editor)
        tap(text.findViewById(R.id.button_text))
        enterText(editor, "Hi")
        val toolbar = text.findViewById<View>(R.id.text_toolbar)
        // Text colour index 6, checked below against colors[6].
        pick(toolbar.findViewById(R.id.recycler_view), 6)
        tap(toolbar.findViewById(R.id.button_background))
        // Background index 4, checked against bgColors[4].
        pick(toolbar.findViewById(R.id.recycler_view), 4)
        tap(text.findViewById(R.id.button_done))
        // Navigation is asynchronous, so the test polls until the outline screen is on top.
        waitUntil("the outline screen") { screen(editor) is AddOutlineFragment }
        val outline = screen(editor).requireView()
        tap(outline.findViewById(R.id.button_color))
        // Outline colour index 2, matched against borderColors[2] in the saved file.
        pick(outline.findViewById(R.id.recycler_view), 2)
        // The width from 7 down to 2, by the seek bar's keys.
        val width = outline.findViewById<SeekBar>(R.id.seek_bar)
        // Each DPAD_LEFT press lowers the seek bar by one step. Five presses take the width from 7
        // to 2, which the model's borderSize confirms.
        repeat(5) { width.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)) }
        assertEquals(2, (screen(editor) as AddOutlineFragment).createStickerModel.borderSize)
        tap(outline.findViewById(R.id.button_getcode))

        // A pack exists already, so the user picks one, here a new one.
        val save = startNext(SaveActivity::class.java)
        tap(save.findViewById(R.id.button_new_pack))
        val create = save.supportFragmentManager.findFragmentByTag(CREATE_PACK_DIALOG_FRAGMENT)!!.requireView()
        create.findViewById<EditText>(R.id.pack_name_edit_view).setText("Words")
        create.findViewById<EditText>(R.id.author_name_edit_view).setText("Me")
        tap(create.findViewById(R.id.button_done))
        assertTrue(save.isFinishing)
        // single() fails unless the pack holds exactly one sticker.
        val (dir, sticker) = saved("Words")
        val png = BitmapFactory.decodeFile(File(dir, sticker.fileNamePNG).path)
        assertEquals(512, png.width)
        assertTrue(count(png, colors[6]) > 50) // the text
        assertTrue(count(png, bgColors[4]) > 500) // its background
        // The upper bound fails if the outline comes out much wider than 2.
        assertTrue(count(png, borderColors[2]) in 5000..20000) // the outline, 2 wide
        assertEquals(512, BitmapFactory.decodeFile(File(dir, sticker.fileNameWEBP).path).width)
        // Then the pack opens and shows it.
        val shown = (userPackSticker().drawable as BitmapDrawable).bitmap
        // Compares the same relative spot in both images: horizontal centre, a quarter of the way
        // down. In the 512 px file that is (256, 128), whatever size the shown bitmap is.
        assertTrue(near(shown.getPixel(shown.width / 2, shown.height / 4), png.getPixel(256, 128)))
    }

    @Test
    fun animatedStickerWithAnimatedAddonIsSavedIntoAnAnimatedPack() {
        // Loads the bundled packs so the add-on list below has content.
        loadBundledContent()
        buyPremium() // the animated add-on pack is paid
        // "Still" gets one ordinary sticker, which makes it a static pack that is not empty.
        stickerIn(createPack("Still", "Me"))
        createPack("Moving", "Me", true)
        val editor = openEditor(discPhoto())
        val text = skipToText(editor)
        tap(text.findViewById(R.id.button_addons))
        // The first add-on in the content list, the paid animated one.
        pick(text.findViewById<View>(R.id.addons_toolbar).findViewById(R.id.recycler_view_content), 0)
        tap(text.findViewById(R.id.button_done))
        // An animated add-on leads to the animated outline screen, not the static one.
        waitUntil("the animated outline screen") { screen(editor) is AddAnimationOutlineFragment }
        val outline = screen(editor).requireView()
        tap(outline.findViewById(R.id.button_color))
        pick(outline.findViewById(R.id.recycler_view), 2)
        tap(outline.findViewById(R.id.button_getcode))

        val save = startNext(SaveActivity::class.java)
        val packs = save.findViewById<RecyclerView>(R.id.recycler_view)
        // A static pack with stickers refuses an animated one.
        tap(row(packs, "Still"))
        // The refusal arrives as a message dialog, and no save happens.
        val refusal = save.supportFragmentManager.findFragmentByTag(MessageFragment.SAVE_END_DIALOG_FRAGMENT)!!
        assertEquals(app.getString(R.string.animated_stickerpacks_only), refusal.requireArguments().getString(MessageFragment.MESSAGE))
        tap(row(packs, "Moving"))
        assertTrue(save.isFinishing)

        val (dir, sticker) = saved("Moving")
        // Read with the JVM's ImageIO GIF reader. getNumImages(true) scans the whole file to count
        // its frames.
        val gif = ImageIO.getImageReadersByFormatName("gif").next().apply { input = ImageIO.createImageInputStream(File(dir, sticker.fileNameGif)) }
        assertEquals(10, gif.getNumImages(true))
        // The last of the 10 frames, at index 9.
        val frame = gif.read(9)
        // Row 8 lies just inside the top edge, so more than 400 of its 512 pixels should be
        // outline colour.
        assertTrue((0 until 512).count { near(frame.getRGB(it, 8), borderColors[2]) } > 400) // the outline's top edge
        assertTrue(addOn(frame.getRGB(256, 256))) // the add-on where it was put, amid the photo
        for (name in listOf(sticker.animationWebP, sticker.webpanimationFull)) {
            val webp = ImageDecoder.createSource(File(dir, name))
            assertTrue(ImageDecoder.decodeDrawable(webp) is AnimatedImageDrawable)
            // Decodes only the first frame. The copy to ARGB_8888 gives a bitmap whose pixels
            // getPixel can read.
            val first = ImageDecoder.decodeBitmap(webp).copy(android.graphics.Bitmap.Config.ARGB_8888, false)
            assertTrue(count(first, borderColors[2]) > 10000)
            assertTrue(addOn(first.getPixel(256, 256)))
        }
        // The save must also leave the pack flagged as animated in the database.
        assertTrue(Realm.getDefaultInstance().use { it.where(StickerPack::class.java).equalTo("name", "Moving").findFirst()!!.isAnimated })
        assertTrue(userPackSticker().drawable is AnimatedImageDrawable)
    }

    /** The pack the app opens after a save, and the sticker's picture there. */
    private fun userPackSticker(): ImageView {
        // The main screen the app starts after a save, picked up and run until idle.
        val main = startNext(MainActivity::class.java)
        idle()
        // The pack screen sits two levels down, as the primary navigation fragment inside the
        // container fragment.
        val pack = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.childFragmentManager.primaryNavigationFragment!!
        val list = pack.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The lambda scans again on each call because the list fills in over time. It skips rows
        // whose holder is not a StickerViewHolder.
        val sticker = { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { list.getChildViewHolder(it) is StickerViewHolder } }
        // Waits until the row's cover image has a drawable loaded.
        waitUntil("the sticker in its pack") { sticker()?.findViewById<ImageView>(R.id.cover_image)?.drawable != null }
        return sticker()!!.findViewById(R.id.cover_image)
    }

    /** The animated add-on's two frames are discs of these colours. */
    private fun addOn(pixel: Int) = near(pixel, 0xFF26A69A.toInt()) || near(pixel, 0xFFB2DFDB.toInt())

    /**
     * Only rows that are laid out are searched, and first() throws if no title matches.
     */
    private fun row(list: RecyclerView, title: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.title).text == title }

    /** The pack's folder and its one sticker. */
    private fun saved(packName: String): Pair<File, Sticker> = Realm.getDefaultInstance().use {
        // Fails with a null error if no pack has this name.
        val pack = it.where(StickerPack::class.java).equalTo("name", packName).findFirst()!!
        // Each pack's files live in a folder named after its id under filesDir.
        File(app.filesDir, pack.id) to pack.stickers.single()
    }
}
