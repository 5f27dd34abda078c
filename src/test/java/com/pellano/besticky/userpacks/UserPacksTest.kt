/*
 * Exercises user packs end to end from the main screen's second tab, through the same dialogs,
 * bottom sheets and SaveActivity a user would meet, then checks the Realm records, the files under
 * filesDir and what the screens draw. setUp opens MainActivity and switches to that tab, and
 * helpers idle or draw a frame after each step so posted work and layout are done before the next
 * read. A sticker is made by writing the temporary files the editor would leave, tapping a pack
 * row in SaveActivity, and feeding the intent it starts back to MainActivity through newIntent.
 * ready runs before taps because the screens drop a tap within a second of the last.
 */
package com.pellano.besticky.userpacks

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.internal.NavigationMenuItemView
import com.github.penfeizhou.animation.awebpencoder.WebPEncoder
import com.pellano.besticky.CommonFragment
import com.pellano.besticky.R
import com.pellano.besticky.allowDialogs
import com.pellano.besticky.database.data.Sticker
import com.pellano.besticky.database.data.StickerPack
import com.pellano.besticky.emptyStores
import com.pellano.besticky.managers.AppManager
import com.pellano.besticky.ui.SaveActivity
import com.pellano.besticky.ui.dialogs.CREATE_PACK_DIALOG_FRAGMENT
import com.pellano.besticky.ui.dialogs.EmojiChangeFragment
import com.pellano.besticky.ui.dialogs.MessageFragment
import com.pellano.besticky.ui.dialogs.PackSettingsFragment
import com.pellano.besticky.ui.dialogs.RATE_US_DIALOG_FRAGMENT
import com.pellano.besticky.ui.dialogs.SELECT_SOURCE_DIALOG_FRAGMENT
import com.pellano.besticky.ui.dialogs.StickerConfFragment
import com.pellano.besticky.ui.dialogs.StickerOptionsFragment
import com.pellano.besticky.ui.screen_camera.CameraActivity
import com.pellano.besticky.ui.screen_create_sticker.CreateStickerActivity
import com.pellano.besticky.ui.screen_main.MainActivity
import com.pellano.besticky.ui.screen_main.user_packs.NEW
import com.pellano.besticky.ui.screen_main.user_packs.UserPacksFragment
import com.pellano.besticky.ui.screen_main.user_packs.UserStickersFragment
import com.pellano.besticky.ui.shop.ShopActivity
import com.pellano.besticky.utilities.Emojies
import com.pellano.besticky.utilities.createStickerInPack
import com.pellano.besticky.waitUntil
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * User packs as a user handles them from the main screen's second tab: packs made through the
 * create dialog, stickers saved into them through SaveActivity (where the editor hands them), and
 * each action of the pack and sticker sheets.
 */
@RunWith(RobolectricTestRunner::class)
class UserPacksTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * One MainActivity for the whole test; every sticker save comes back to it through newIntent,
     * and tearDown destroys it.
     */
    private lateinit var main: ActivityController<MainActivity>

    @Before
    fun setUp() {
        emptyStores()
        allowDialogs()
        // Cleared before MainActivity opens so FileProvider reads this test's data folder.
        forgetFileProviderRoots()
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Child 1 of the bottom bar is the user packs tab.
        main.get().bottomBarView.getChildAt(1).performClick()
        idle()
    }

    @After
    fun tearDown() {
        main.pause().stop().destroy()
        // Run again after destroy so nothing this test wrote is left for the next.
        emptyStores()
        forgetFileProviderRoots()
    }

    /** FileProvider keeps the first data folder it saw in a static; each test has its own folder. */
    private fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    @Test
    fun createsTwoPacksThroughTheDialog() {
        createPack("Cats", "Ann")
        createPack("Dogs", "Bob")
        // packs() lists newest first by currentDate, so the second pack made comes first.
        assertEquals(listOf("Dogs" to "Bob", "Cats" to "Ann"), packs().map { it.name to it.publisher })
        // The counter text for zero stickers, taken from the plurals resource.
        val none = app.resources.getQuantityString(R.plurals.item_header_counter_stickers, 0, 0)
        // Each row shows its title, author and sticker counter, newest pack first.
        assertEquals(listOf(listOf("Dogs", "Bob", none), listOf("Cats", "Ann", none)),
            packRows().map { row -> listOf(R.id.title, R.id.author_name, R.id.counter).map { row.findViewById<TextView>(it).text.toString() } })
    }

    @Test
    fun blankNameOrAuthorIsRefused() {
        screen().requireView().findViewById<View>(R.id.button_new_pack).performClick()
        idle()
        val dialog = screen().childFragmentManager.findFragmentByTag(CREATE_PACK_DIALOG_FRAGMENT)!!.requireView()
        val done = dialog.findViewById<View>(R.id.button_done)
        dialog.findViewById<EditText>(R.id.author_name_edit_view).setText("Ann")
        // Done stays disabled with an author but no name, with a name of spaces only, and with a
        // name but an empty author.
        assertFalse(done.isEnabled)
        dialog.findViewById<EditText>(R.id.pack_name_edit_view).setText("   ")
        assertFalse(done.isEnabled)
        dialog.findViewById<EditText>(R.id.pack_name_edit_view).setText("Cats")
        dialog.findViewById<EditText>(R.id.author_name_edit_view).setText("")
        assertFalse(done.isEnabled)
        // Done was never enabled, so no pack was saved.
        assertTrue(packs().isEmpty())
    }

    @Test
    fun savedStickersShowInTheOpenedPackBesideTheNewCell() {
        createPack("Cats", "Ann")
        val packId = packs().single().id
        saveSticker("Cats", Color.RED)
        saveSticker("Cats", Color.BLUE)
        val stickers = pack(packId).stickers
        assertEquals(2, stickers.size)
        // The first saved sticker's WebP becomes the cover.
        assertEquals(stickers[0].fileNameWEBP, pack(packId).coverFileName)
        // Each sticker keeps a WebP and a PNG under filesDir/<pack id>, and the pack keeps its
        // icon ic_pack.png there.
        for (s in stickers) for (name in listOf(s.fileNameWEBP, s.fileNamePNG)) assertTrue(File(app.filesDir, "$packId/$name").exists())
        assertTrue(File(app.filesDir, "$packId/ic_pack.png").exists())

        val grid = grid()
        // Four items: the header at 0, the new cell at 1, then the two stickers at 2 and 3.
        assertEquals(4, grid.adapter!!.itemCount)
        assertEquals(NEW, grid.adapter!!.getItemViewType(1))
        assertEquals(app.resources.getQuantityString(R.plurals.item_header_counter_stickers, 2, 2),
            grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.counter).text.toString())
        // Newest first.
        assertEquals(listOf(Color.BLUE, Color.RED), (2..3).map { centre(cell(it).findViewById(R.id.cover_image)) })
    }

    @Test
    fun aFullPackHasNoNewCellAndTakesNoMoreStickers() {
        createPack("Cats", "Ann")
        val packId = packs().single().id
        // With 29 stickers the pack already counts as full: SaveActivity refuses the next one, and
        // the grid shows 30 items, the header and the 29 stickers, with no new cell. The temporary
        // files are rewritten before each save.
        repeat(29) { writeTmpSticker(Color.RED); createStickerInPack(packId, "\uD83D\uDE00", null, null) }
        writeTmpSticker(Color.BLUE)
        val save = Robolectric.buildActivity(SaveActivity::class.java, SaveActivity.makeStartIntent(app, "\uD83D\uDE00", null, null)).setup()
        // SaveActivity lists the one pack; tapping its row attempts the save.
        packRows(save.get().findViewById(R.id.recycler_view)).single().performClick()
        idle()
        val message = save.get().supportFragmentManager.findFragmentByTag(MessageFragment.SAVE_END_DIALOG_FRAGMENT)!!
        assertEquals(app.getString(R.string.Pack_Is_Full), message.requireView().findViewById<TextView>(R.id.title).text.toString())
        // The refusal keeps SaveActivity open behind its message.
        assertFalse(save.get().isFinishing)
        assertEquals(29, pack(packId).stickers.size)
        // Destroyed here since tearDown only handles MainActivity.
        save.pause().stop().destroy()

        openPack("Cats")
        assertEquals(30, grid().adapter!!.itemCount)
        assertTrue((0 until 30).none { grid().adapter!!.getItemViewType(it) == NEW })
    }

    @Test
    fun newCellAsksForASourceThenStartsTheEditorForThisPack() {
        createPack("Cats", "Ann")
        val packId = packs().single().id
        openPack("Cats")
        // Position 1 is the new cell, which opens the source sheet.
        cell(1).performClick()
        idle()
        val sheet = main.get().supportFragmentManager.findFragmentByTag(SELECT_SOURCE_DIALOG_FRAGMENT) as DialogFragment
        clickMenuItem(sheet, R.id.action_photo_camera)
        val camera = shadowOf(app).nextStartedActivity
        assertEquals(CameraActivity::class.java.name, camera.component!!.className)
        // A content URI as a camera would return; it is only passed along in the intents, never
        // read here.
        val photo = Uri.parse("content://com.pellano.besticky.fileprovider/cache/photos/IMG_1.jpg")
        // Delivers the camera result to MainActivity as if the started camera intent had returned.
        shadowOf(main.get()).receiveResult(camera, Activity.RESULT_OK, Intent().setData(photo))
        idle()
        val editor = shadowOf(app).nextStartedActivity
        assertEquals(CreateStickerActivity::class.java.name, editor.component!!.className)
        assertEquals(packId, editor.getStringExtra("sticker_pack_id"))
        @Suppress("DEPRECATION")
        assertEquals(photo, editor.getParcelableExtra<Uri>("source_uri"))
        // The editor is told the sticker comes from the new cell.
        assertEquals("new", editor.getStringExtra("event_dialog_sticker"))

        // A camera closed with no photo, then the main "+" camera: that photo is for no pack.
        cell(1).performClick()
        idle()
        clickMenuItem(main.get().supportFragmentManager.findFragmentByTag(SELECT_SOURCE_DIALOG_FRAGMENT) as DialogFragment, R.id.action_photo_camera)
        // A cancelled camera result with no data starts nothing.
        shadowOf(main.get()).receiveResult(shadowOf(app).nextStartedActivity, Activity.RESULT_CANCELED, null)
        main.get().findViewById<View>(R.id.action_photo_camera).performClick()
        shadowOf(main.get()).receiveResult(shadowOf(app).nextStartedActivity, Activity.RESULT_OK, Intent().setData(photo))
        idle()
        // The editor intent from the main camera has no pack id, so the cancelled pack request did
        // not carry over.
        assertEquals(null, shadowOf(app).nextStartedActivity.getStringExtra("sticker_pack_id"))
    }

    @Test
    fun changesAStickersEmoji() {
        val packId = packWithStickers("Cats", Color.RED)
        val before = pack(packId).imageDataVersion
        // Position 2 holds the pack's only sticker.
        stickerAction(2, R.id.action_emoji_change)
        val dialog = screen().childFragmentManager.findFragmentByTag(EmojiChangeFragment.EMOJI_CHANGE_DIALOG_FRAGMENT)!!.requireView()
        val emojis = dialog.findViewById<RecyclerView>(R.id.recycler_view)
        // One frame lays out the emoji list so its view holders exist.
        frame()
        emojis.findViewHolderForAdapterPosition(5)!!.itemView.performClick()
        dialog.findViewById<View>(R.id.button_done).performClick()
        idle()
        // Index 5 of the list saves Emojies.ALL[5], so the list shows the emojis in that order.
        assertEquals(Emojies.ALL[5], pack(packId).stickers.single().emoji)
        // An emoji edit changes the pack's imageDataVersion.
        assertNotEquals(before, pack(packId).imageDataVersion)
        assertEquals(Emojies.ALL[5], cell(2).findViewById<TextView>(R.id.emoji_view).text.toString())
    }

    @Test
    fun movesAStickerToAnotherPack() {
        createPack("Dogs", "Bob")
        val fromId = packWithStickers("Cats", Color.RED, Color.BLUE)
        val toId = packs().first { it.name == "Dogs" }.id
        // The sticker holding the cover, which is the first saved, the red one.
        val moved = pack(fromId).stickers.first { it.fileNameWEBP == pack(fromId).coverFileName }
        val emoji = moved.emoji
        // Stickers show newest first, so position 3 is the older red sticker.
        stickerAction(3, R.id.action_move)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SaveActivity::class.java.name, intent.component!!.className)
        val save = Robolectric.buildActivity(SaveActivity::class.java, intent).setup()
        val rows = packRows(save.get().findViewById(R.id.recycler_view))
        // The source pack is left out of the choices, leaving only Dogs.
        assertEquals(listOf("Dogs"), rows.map { it.findViewById<TextView>(R.id.title).text.toString() })
        rows.single().performClick()
        // Tapping the destination finishes SaveActivity at once.
        assertTrue(save.get().isFinishing)
        save.pause().stop().destroy()

        val left = pack(fromId).stickers.single()
        // The blue sticker left behind takes over as cover, and the moved sticker's files leave
        // the source folder.
        assertEquals(left.fileNameWEBP, pack(fromId).coverFileName)
        assertFalse(File(app.filesDir, "$fromId/${moved.fileNameWEBP}").exists())
        val arrived = pack(toId).stickers.single()
        // The moved sticker keeps its emoji and, as the destination's first sticker, becomes its
        // cover.
        assertEquals(emoji, arrived.emoji)
        assertEquals(arrived.fileNameWEBP, pack(toId).coverFileName)
        assertTrue(File(app.filesDir, "$toId/${arrived.fileNamePNG}").exists())
        // The app opens the pack the sticker went to.
        main.newIntent(shadowOf(app).nextStartedActivity)
        idle()
        // The sticker screen's navigation arguments now name the destination pack.
        assertEquals(toId, (screen() as UserStickersFragment).args.packId)
        // The only sticker there, at position 2, draws red, the moved sticker's colour.
        assertEquals(Color.RED, centre(cell(2).findViewById(R.id.cover_image)))
    }

    @Test
    fun sharesAStickerAfterTheShop() {
        val packId = packWithStickers("Cats", Color.RED)
        stickerAction(2, R.id.action_share)
        // A user without premium sees the shop first; closing it lets the share go on.
        val shop = shadowOf(app).nextStartedActivity
        // The share goes to the shop first since premium is off.
        assertEquals(ShopActivity::class.java.name, shop.component!!.className)
        shadowOf(main.get()).receiveResult(shop, Activity.RESULT_OK, Intent())
        idle()
        val chooser = shadowOf(app).nextStartedActivity
        // Once the shop returns RESULT_OK, the share continues as a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The chooser wraps a send intent whose stream is the sticker's PNG through the app's
        // FileProvider, under the files root for filesDir.
        @Suppress("DEPRECATION")
        assertEquals("content://com.pellano.besticky.fileprovider/files/$packId/${pack(packId).stickers.single().fileNamePNG}",
            send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
    }

    @Test
    fun setsAStickerAsThePacksCover() {
        val packId = packWithStickers("Cats", Color.RED, Color.BLUE)
        // stickers[1] is the blue sticker, saved second, which is also grid position 2 since the
        // grid shows newest first.
        val blue = pack(packId).stickers[1]
        stickerAction(2, R.id.action_cover_set)
        assertEquals(blue.fileNameWEBP, pack(packId).coverFileName)
        // Tapping the tab again goes back to the pack list, where the cover is drawn.
        main.get().bottomBarView.getChildAt(1).performClick()
        idle()
        val cover = packRows().single().findViewById<ImageView>(R.id.cover_image)
        assertEquals(Color.BLUE, centre(cover))
    }

    @Test
    fun deletesASticker() {
        val packId = packWithStickers("Cats", Color.RED, Color.BLUE)
        // stickers[0] is the red sticker, saved first and holding the cover; it sits at grid
        // position 3.
        val red = pack(packId).stickers[0]
        val files = listOf(red.fileNameWEBP, red.fileNamePNG).map { File(app.filesDir, "$packId/$it") }
        stickerAction(3, R.id.action_delete)
        val left = pack(packId).stickers.single()
        // Pixel (32, 32) is the centre of the 64-pixel PNG, so blue means the red sticker is the
        // one removed.
        assertEquals(Color.BLUE, android.graphics.BitmapFactory.decodeFile(File(app.filesDir, "$packId/${left.fileNamePNG}").path).getPixel(32, 32))
        // Deleting the cover sticker passes the cover to the sticker left.
        assertEquals(left.fileNameWEBP, pack(packId).coverFileName)
        assertTrue(files.none { it.exists() })
        // Three items: the header, the new cell and the one sticker.
        assertEquals(3, grid().adapter!!.itemCount)
        assertEquals(Color.BLUE, centre(cell(2).findViewById(R.id.cover_image)))
    }

    @Test
    fun anAnimatedPackTakesOnlyAnimatedStickersAndKeepsAnAnimatedCover() {
        createPack("Moving", "Ann")
        val packId = packs().single().id
        saveSticker("Moving", Color.RED, animated = true)
        saveSticker("Moving", Color.BLUE, animated = true)
        val (first, second) = pack(packId).stickers.toList()
        // Saving animated stickers marks the pack animated.
        assertTrue(pack(packId).isAnimated)
        // An animated pack's cover is the full animation file, not the static WebP.
        assertEquals(first.webpanimationFull, pack(packId).coverFileName)
        // Three items, the header and the two stickers, with no new cell in an animated pack.
        assertEquals(3, grid().adapter!!.itemCount)
        assertTrue((0 until 3).none { grid().adapter!!.getItemViewType(it) == NEW })
        // A static sticker is refused.
        writeTmpSticker(Color.GREEN)
        val save = Robolectric.buildActivity(SaveActivity::class.java, SaveActivity.makeStartIntent(app, "\uD83D\uDE00", null, null)).setup()
        packRows(save.get().findViewById(R.id.recycler_view)).single().performClick()
        idle()
        val message = save.get().supportFragmentManager.findFragmentByTag(MessageFragment.SAVE_END_DIALOG_FRAGMENT)!!
        // The refusal names static stickers, and the pack keeps its two stickers.
        assertEquals(app.getString(R.string.static_stickerpack_only), message.requireView().findViewById<TextView>(R.id.message).text.toString())
        assertEquals(2, pack(packId).stickers.size)
        save.pause().stop().destroy()
        // Deleting the cover sticker passes the cover to the next animation; deleting the last
        // makes the pack a plain one again, with its new cell.
        stickerAction(2, R.id.action_delete)
        // Position 2 was the newer blue sticker; the cover moves from the first sticker to the
        // second's animation only when the cover is deleted, so this line confirms the cover
        // followed.
        assertEquals(second.webpanimationFull, pack(packId).coverFileName)
        // With no new cell, position 1 is now the one remaining sticker.
        stickerAction(1, R.id.action_delete)
        assertFalse(pack(packId).isAnimated)
        assertNull(pack(packId).coverFileName)
        // The new cell is back at position 1 after the header.
        assertEquals(NEW, grid().adapter!!.getItemViewType(1))
    }

    @Test
    fun renamesAPack() {
        val packId = packWithStickers("Cats", Color.RED)
        // The edit option opens the create dialog, filled with the pack's current values.
        packAction(R.id.action_edit_pack)
        val dialog = screen().childFragmentManager.findFragmentByTag(CREATE_PACK_DIALOG_FRAGMENT)!!.requireView()
        val name = dialog.findViewById<EditText>(R.id.pack_name_edit_view)
        assertEquals("Cats", name.text.toString())
        name.setText("Kittens")
        dialog.findViewById<EditText>(R.id.author_name_edit_view).setText("Zoe")
        dialog.findViewById<View>(R.id.button_done).performClick()
        idle()
        assertEquals("Kittens" to "Zoe", pack(packId).name to pack(packId).publisher)
        // The sticker screen's toolbar title and the header's author follow the rename.
        assertEquals("Kittens", screen().requireView().findViewById<com.google.android.material.appbar.CollapsingToolbarLayout>(R.id.toolbarlayout).title)
        assertEquals("Zoe", cell(0).findViewById<TextView>(R.id.author).text.toString())
    }

    @Test
    fun deletesAPackWithItsFiles() {
        createPack("Dogs", "Bob")
        val packId = packWithStickers("Cats", Color.RED)
        packAction(R.id.action_delete_pack)
        // The pack's record is gone from the default Realm.
        assertNull(Realm.getDefaultInstance().use { it.where(StickerPack::class.java).equalTo("id", packId).findFirst() })
        // The other pack had no stickers, so no sticker rows are left at all.
        assertEquals(0, Realm.getDefaultInstance().use { it.where(Sticker::class.java).findAll().size })
        // The folder may go after the records do, so it is polled.
        waitUntil("the pack's folder to go") { !File(app.filesDir, packId).exists() }
        // Deleting a pack leaves its screen for the pack list.
        assertTrue(screen() is UserPacksFragment)
        assertEquals(listOf("Dogs"), packRows().map { it.findViewById<TextView>(R.id.title).text.toString() })
    }

    @Test
    fun asksForARatingOnceAfterTwoSessionsAndThreeStickers() {
        // Two sessions and the two stickers saved below do not bring the prompt; the third sticker
        // does, and once answered it never comes back.
        AppManager.onStartSession(app)
        AppManager.onStartSession(app)
        packWithStickers("Cats", Color.RED, Color.BLUE)
        ready() // the prompt is dropped within a second of another dialog
        // A second of looper time, so a prompt posted with a delay would have appeared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(screen().childFragmentManager.findFragmentByTag(RATE_US_DIALOG_FRAGMENT))
        saveSticker("Cats", Color.GREEN)
        ready()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val rate = screen().childFragmentManager.findFragmentByTag(RATE_US_DIALOG_FRAGMENT)!!
        rate.requireView().findViewById<View>(R.id.button_positive).performClick()
        // The positive answer opens the store page for this package.
        assertEquals("market://details?id=${app.packageName}", shadowOf(app).nextStartedActivity.dataString)
        idle()
        saveSticker("Cats", Color.YELLOW)
        ready()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(screen().childFragmentManager.findFragmentByTag(RATE_US_DIALOG_FRAGMENT))
    }

    // --- packs and stickers, made through the app's own dialogs and save path

    private fun createPack(name: String, author: String) {
        // Clears the tap guard, since the previous tap may be less than a second old.
        ready()
        screen().requireView().findViewById<View>(R.id.button_new_pack).performClick()
        idle()
        val dialog = screen().childFragmentManager.findFragmentByTag(CREATE_PACK_DIALOG_FRAGMENT)!!.requireView()
        dialog.findViewById<EditText>(R.id.pack_name_edit_view).setText(name)
        dialog.findViewById<EditText>(R.id.author_name_edit_view).setText(author)
        // Done saves the pack; the idle after it lets the list update.
        dialog.findViewById<View>(R.id.button_done).performClick()
        idle()
    }

    /** A pack made through the dialog with a sticker of each colour saved into it, opened. */
    private fun packWithStickers(name: String, vararg colors: Int): String {
        // Every sticker is saved into the pack by its name, so the name must be unique among the
        // packs.
        createPack(name, "Ann")
        for (color in colors) saveSticker(name, color)
        return packs().first { it.name == name }.id
    }

    /** The files the editor leaves for the save: a PNG and WebP pair, and for an animated sticker its GIF and animation too. */
    private fun writeTmpSticker(color: Int, animated: Boolean = false) {
        // A solid 64 by 64 square of one colour, so every pixel, the centre included, reads back
        // as that colour.
        fun bitmap(c: Int) = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).also { Canvas(it).drawColor(c) }
        for ((file, format) in listOf("sticker_tmp.png" to Bitmap.CompressFormat.PNG, "sticker_tmp.webp" to Bitmap.CompressFormat.WEBP_LOSSLESS)) {
            FileOutputStream(File(app.filesDir, file)).use { bitmap(color).compress(format, 100, it) }
        }
        if (!animated) return
        // The GIF is copied from the app's assets rather than drawn.
        File(app.filesDir, "sticker_tmp.gif").writeBytes(app.assets.open("made_with_anim_en.gif").readBytes())
        val encoder = WebPEncoder()
        // Two 100 ms frames, the given colour then green, so the animation opens on the sticker's
        // colour.
        for (c in listOf(color, Color.GREEN)) encoder.addFrame(WebPEncoder.FrameInfo().apply { bitmap = bitmap(c); duration = 100 })
        File(app.filesDir, "sticker_tmp_full_animation.webp").writeBytes(encoder.build())
    }

    /** The editor's last step: its files left for SaveActivity, which saves them into the tapped pack and opens it. */
    private fun saveSticker(packName: String, color: Int, animated: Boolean = false) {
        writeTmpSticker(color, animated)
        // Started with an emoji and two nulls, as after the editor; the pack is chosen below by
        // tapping its row.
        val save = Robolectric.buildActivity(SaveActivity::class.java, SaveActivity.makeStartIntent(app, "\uD83D\uDE00", null, null)).setup()
        packRows(save.get().findViewById(R.id.recycler_view)).first { it.findViewById<TextView>(R.id.title).text == packName }.performClick()
        // A successful save finishes SaveActivity and starts MainActivity to show the pack.
        assertTrue(save.get().isFinishing)
        save.pause().stop().destroy()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        // Fed to the running MainActivity as a new intent, which opens that pack.
        main.newIntent(open)
        idle()
    }

    private fun packs(): List<StickerPack> = Realm.getDefaultInstance().use {
        // Newest first by currentDate.
        it.where(StickerPack::class.java).sort("currentDate", io.realm.Sort.DESCENDING).findAll().toList()
    }

    private fun pack(id: String): StickerPack = Realm.getDefaultInstance().use {
        // Fails at once when no pack has that id.
        it.where(StickerPack::class.java).equalTo("id", id).findFirst()!!
    }

    // --- the screens

    private fun screen(): Fragment =
        main.get().supportFragmentManager.findFragmentById(R.id.fragment_container)!!.childFragmentManager.primaryNavigationFragment!!

    /**
     * Defaults to the current screen's list; a frame is drawn first so the rows show the latest
     * data.
     */
    private fun packRows(list: RecyclerView = screen().requireView().findViewById(R.id.recycler_view)): List<View> {
        frame()
        // Only rows laid out as children, that is, those on screen.
        return list.children.toList()
    }

    private fun openPack(name: String) {
        main.get().bottomBarView.getChildAt(1).performClick()
        idle()
        // ready comes after the tab tap, which itself counts as a tap for the guard.
        ready()
        packRows().first { it.findViewById<TextView>(R.id.title).text == name }.performClick()
        idle()
    }

    private fun grid(): RecyclerView = screen().requireView().findViewById<RecyclerView>(R.id.recycler_view).also { frame() }

    /**
     * A holder exists only for a laid-out position, so an off-screen position fails here.
     */
    private fun cell(position: Int): View = grid().findViewHolderForAdapterPosition(position)!!.itemView

    /** A sticker's sheet: the sticker dialog, its options button, then the option. */
    private fun stickerAction(position: Int, option: Int) {
        ready()
        // Tapping a cell opens the sticker dialog, and its options button opens the options sheet.
        cell(position).performClick()
        idle()
        screen().childFragmentManager.findFragmentByTag(StickerConfFragment.STICKER_CONFIG_DIALOG_FRAGMENT)!!
            .requireView().findViewById<View>(R.id.button_options).performClick()
        idle()
        clickMenuItem(screen().childFragmentManager.findFragmentByTag(StickerOptionsFragment.STICKER_OPTIONS_DIALOG_FRAGMENT) as DialogFragment, option)
    }

    /** The pack's sheet from the toolbar's settings item. */
    private fun packAction(option: Int) {
        ready()
        // The settings item opens the pack's settings sheet.
        screen().requireView().findViewById<View>(R.id.action_settings).performClick()
        idle()
        clickMenuItem(screen().childFragmentManager.findFragmentByTag(PackSettingsFragment.PACK_SETTINGS_DIALOG_FRAGMENT) as DialogFragment, option)
    }

    /** Taps the row of a bottom sheet's menu. */
    private fun clickMenuItem(sheet: DialogFragment, id: Int) {
        // Each bottom sheet holds a NavigationView; its rows are NavigationMenuItemView, found by
        // a recursive walk and matched by menu item id.
        val content = sheet.requireDialog().findViewById<ViewGroup>(R.id.navigation_view)
        frame()
        fun rows(v: View): List<View> = if (v is NavigationMenuItemView) listOf(v) else (v as? ViewGroup)?.children?.flatMap { rows(it) }?.toList() ?: emptyList()
        rows(content).first { (it as NavigationMenuItemView).itemData!!.itemId == id }.performClick()
        idle()
    }

    /** Lets the windows draw a frame, which lays out what changed. */
    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** The centre pixel of what an image view shows, once its (possibly Glide's) load is done. */
    private fun centre(image: ImageView): Int {
        // An image loader may set the drawable later, so the view is polled.
        waitUntil("the image") { image.drawable != null }
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        // The centre pixel, at width / 2 and height / 2, which is (32, 32) for a 64-pixel bitmap.
        return bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The screens and dialogs drop a tap within a second (wall clock) of the last one; a user's taps are further apart. */
    private fun ready() {
        // Clears the dialog block, then sets the screen's lastClickTime to 0 so the guard treats
        // the last tap as long past; a screen that is not a CommonFragment is left as it is.
        allowDialogs()
        (screen() as? CommonFragment)?.lastClickTime = 0
    }
}
