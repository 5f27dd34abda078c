/*
 * Exercises template stickers against a content server that is started before each test and
 * stopped after it. The first test fits a template to the face in a skin-coloured disc photo,
 * erases two strokes, undoes the second, and saves. It then checks the stored sticker's template
 * id and emoji, and the pixels of its PNG. The other two tests check the refusals: a photo with no
 * face gets a message and stays on the cutting screen, and a paid template sends an unpaid user to
 * the shop without saving anything. openTemplate drives the route from cutting to template packs,
 * to templates, to the edit screen, waiting for each screen in turn.
 */
package com.pellano.besticky.editor

import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.R
import com.pellano.besticky.allowDialogs
import com.pellano.besticky.database.data.StickerPack
import com.pellano.besticky.emptyStores
import com.pellano.besticky.startContentServer
import com.pellano.besticky.ui.screen_create_sticker.CreateStickerActivity
import com.pellano.besticky.ui.screen_create_sticker.CreateStickerViewModel.FaceDetectState
import com.pellano.besticky.ui.screen_create_sticker.EditTemplateFragment
import com.pellano.besticky.ui.screen_create_sticker.SelectCuttingFragment
import com.pellano.besticky.ui.screen_create_sticker.templates.PackTemplatesFragment
import com.pellano.besticky.ui.screen_create_sticker.templates.TemplateStickersFragment
import com.pellano.besticky.ui.shop.ShopActivity
import com.pellano.besticky.waitUntil
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.content.ContentServer
import java.io.File

/** Template stickers: the template packs, a template fitted to the face of a photo, adjusted and saved. */
@RunWith(RobolectricTestRunner::class)
class TemplateStickerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Used both as the disc's colour in the photo and as the colour the saved sticker is tested
     * for.
     */
    private val skin = Color.rgb(240, 190, 150)
    private lateinit var server: ContentServer

    @Before
    fun setUp() {
        server = startContentServer()
        emptyStores()
        allowDialogs()
        loadBundledContent()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun templateStickerIsFittedToTheFaceEditedUndoneAndSaved() {
        val editor = openEditor(discPhoto(skin))
        val edit = openTemplate(editor, "Funny Faces", 1)
        val view = edit.findViewById<View>(R.id.edit_template_view)
        // Two strokes of the eraser across the face, the second one undone.
        tap(edit.findViewById(R.id.button_erase))
        // Each stroke starts in a later millisecond than the step before it. This keeps them as
        // separate history entries, so that undo removes only the second stroke.
        nextMillisecond()
        drag(view, 130f, 130f, 160f, 130f, 190f, 130f)
        nextMillisecond()
        drag(view, 130f, 200f, 160f, 200f, 190f, 200f)
        // The undo button is expected to be enabled after the strokes, and the redo button after
        // an undo.
        assertTrue(edit.findViewById<View>(R.id.button_undo).isEnabled)
        tap(edit.findViewById(R.id.button_undo))
        assertTrue(edit.findViewById<View>(R.id.button_redo).isEnabled)
        tap(edit.findViewById(R.id.button_getcode))
        // The editor finishing is taken as the sign that the save is done.
        waitUntil("the sticker saved") { editor.isFinishing }

        // No pack yet: the sticker went into a new "My Pack", with the template's emoji.
        val (png, emoji) = Realm.getDefaultInstance().use {
            // findFirst is enough because the test started with no packs, so the pack the save
            // created is the only one.
            val pack = it.where(StickerPack::class.java).findFirst()!!
            val sticker = pack.stickers.single()
            assertEquals("tpl_faces/01", sticker.parentTemplateStickerId)
            BitmapFactory.decodeFile(File(app.filesDir, "${pack.id}/${sticker.fileNamePNG}").path) to sticker.emoji
        }
        assertEquals("\uD83D\uDE00", emoji)
        // View point (x, y) is at 16 + (x - 30, y - 62.75) * 480 / 260 in the saved sticker.
        assertFalse(near(png.getPixel(256, 138), skin)) // the first stroke erased the face there
        assertTrue(near(png.getPixel(256, 267), skin)) // the undone one did not
        assertTrue(count(png, Color.rgb(0x0D, 0x47, 0xA1)) > 1000) // the template's foreground triangle
    }

    @Test
    fun photoWithoutFaceIsRefusedTemplates() {
        val editor = openEditor(discPhoto(null))
        // discPhoto(null) is expected to end face detection in NO_FACE rather than FACE_EXIST.
        waitUntil("face detection") { cutting(editor).createStickerModel.faceDetectState == FaceDetectState.NO_FACE }
        tap(screen(editor).requireView().findViewById(R.id.button_templates))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.dialog_message_no_face), dialog.findViewById<TextView>(android.R.id.message).text)
        // The refusal leaves the user on the cutting screen.
        assertTrue(screen(editor) is SelectCuttingFragment)
    }

    @Test
    fun paidTemplateIsNotSavedForAnUnpaidUser() {
        val editor = openEditor(discPhoto(skin))
        val edit = openTemplate(editor, "Party Time", 1)
        tap(edit.findViewById(R.id.button_getcode))
        // Runs the main looper's work due within 200 ms, so that the shop start can be seen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        assertEquals(ShopActivity::class.java.name, shadowOf(editor).nextStartedActivity.component!!.className)
        assertFalse(editor.isFinishing)
        // No pack exists afterwards, so nothing was saved for the paid template.
        assertEquals(0, Realm.getDefaultInstance().use { it.where(StickerPack::class.java).findAll().size })
    }

    /** The edit history names its files by the millisecond: a user's strokes are never closer. */
    private fun nextMillisecond() = System.currentTimeMillis().let { t -> waitUntil("the next millisecond") { System.currentTimeMillis() > t } }

    /**
     * The cast throws if the editor is not on the cutting screen, so a wrong screen fails here.
     */
    private fun cutting(editor: CreateStickerActivity) = screen(editor) as SelectCuttingFragment

    /** Templates from the cutting screen: the pack by its title, then the template at that row, once its files are in. */
    private fun openTemplate(editor: CreateStickerActivity, pack: String, row: Int): View {
        // Waits for FACE_EXIST first; with NO_FACE, the templates button shows a message instead.
        waitUntil("face detection") { cutting(editor).createStickerModel.faceDetectState == FaceDetectState.FACE_EXIST }
        tap(screen(editor).requireView().findViewById(R.id.button_templates))
        waitUntil("the template packs") { screen(editor) is PackTemplatesFragment }
        val packs = screen(editor).requireView().findViewById<RecyclerView>(R.id.recycler_view)
        idle()
        val titles = (0 until packs.childCount).map { packs.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
        assertEquals(listOf("Funny Faces", "Party Time"), titles)
        tap(packs.getChildAt(titles.indexOf(pack)))
        waitUntil("the templates") { screen(editor) is TemplateStickersFragment }
        val templates = screen(editor).requireView().findViewById<RecyclerView>(R.id.recycler_view)
        idle()
        // Row 0 is the pack's header; the templates follow by priority, highest first.
        assertEquals(3, templates.childCount)
        // Rows are counted from the bottom: with 3 children, row 1 is child 2, the last template,
        // and row 2 is child 1, the first template after the header.
        val item = templates.getChildAt(templates.childCount - row)
        // The cover image becoming visible is taken as the sign that the template's files have
        // arrived, and only then is the item tapped.
        waitUntil("the template's files") { item.findViewById<View>(R.id.cover_image).visibility == View.VISIBLE }
        tap(item)
        waitUntil("the edit screen") { screen(editor) is EditTemplateFragment }
        idle()
        return screen(editor).requireView()
    }
}
