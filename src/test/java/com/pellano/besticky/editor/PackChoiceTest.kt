/*
 * Covers two flows that end in SaveActivity's pack list: a user sticker moved from one user pack
 * to another, and a prepared sticker copied into a user pack. Each test builds its packs with
 * createPack, reaches SaveActivity through the app's own screens, taps a pack row found by its
 * title, and then checks the stored result. Realm's default instance is read through stickers().
 * The sticker files are read from filesDir under the pack id, so results are compared byte for
 * byte. titles() only sees rows that are laid out, so each test idles the main looper before
 * reading them.
 */
package com.pellano.besticky.editor

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.pellano.besticky.R
import com.pellano.besticky.allowDialogs
import com.pellano.besticky.database.data.StickerPack
import com.pellano.besticky.emptyStores
import com.pellano.besticky.loader.DataLoader
import com.pellano.besticky.startNext
import com.pellano.besticky.ui.SaveActivity
import com.pellano.besticky.ui.dialogs.MessageFragment
import com.pellano.besticky.ui.screen_main.MainActivity
import com.pellano.besticky.utilities.createPack
import com.pellano.besticky.waitUntil
import io.realm.Realm
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** SaveActivity's other two uses: a sticker moved to another user pack, a prepared one copied into a user pack. */
@RunWith(RobolectricTestRunner::class)
class PackChoiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test. The lookups below use single() and pack names, so they expect to find
     * only the packs the test itself creates.
     */
    @Before
    fun setUp() {
        emptyStores()
        allowDialogs()
    }

    @Test
    fun stickerIsMovedToAnotherPackButNotIntoAFullOne() {
        // The source pack holds exactly one sticker, which is what lets stickers(from).single()
        // name its file.
        val from = createPack("From", "Me").also { stickerIn(it, Color.MAGENTA) }
        val to = createPack("To", "Me")
        // 29 stickers is the count at which the test expects SaveActivity to refuse the pack with
        // the max-limit message.
        createPack("Full", "Me").also { full -> repeat(29) { stickerIn(full) } }
        // The WEBP bytes are read before the move, so the file in the target pack can be compared
        // with them afterwards.
        val webp = File(app.filesDir, "$from/${stickers(from).single().fileNameWEBP}").readBytes()

        // The pack's screen, the sticker, its options, Move.
        val screen = openMain(Intent().putExtra("sticker_pack_id", from))
        val list = screen.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        tap(list.getChildAt(list.childCount - 1))
        // The first DialogFragment is the sticker's dialog. The options dialog opened from it is
        // the last fragment added, which is why last() is used below.
        val sticker = screen.childFragmentManager.fragments.first { it is DialogFragment }
        tap(sticker.requireView().findViewById(R.id.button_options))
        val options = screen.childFragmentManager.fragments.last() as DialogFragment
        options.dialog!!.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.action_move, 0)

        val save = startNext(SaveActivity::class.java)
        val packs = save.findViewById<RecyclerView>(R.id.recycler_view)
        // Lets the list bind its rows before titles() reads them.
        idle()
        assertEquals(setOf("To", "Full"), titles(packs).toSet()) // not the pack it is in
        // The refusal has to leave the full pack at 29 stickers and SaveActivity open, so a second
        // choice is still possible.
        tap(packs.getChildAt(titles(packs).indexOf("Full")))
        assertEquals(app.getString(R.string.dialog_message_error_max_limit_stickers),
            save.supportFragmentManager.findFragmentByTag(MessageFragment.SAVE_END_DIALOG_FRAGMENT)!!.requireArguments().getString(MessageFragment.MESSAGE))
        assertEquals(29, stickers(titles = "Full").size)
        assertFalse(save.isFinishing)
        tap(packs.getChildAt(titles(packs).indexOf("To")))
        assertTrue(save.isFinishing)
        // A move, not a copy: the source pack ends up empty and the target pack holds the same
        // file bytes.
        assertEquals(0, stickers(from).size)
        assertArrayEquals(webp, File(app.filesDir, "$to/${stickers(to).single().fileNameWEBP}").readBytes())
    }

    @Test
    fun preparedStickerIsCopiedIntoAUserPack() {
        DataLoader.updatePreparedDb(true, null)
        // The two get() calls block until an empty task has run on each executor. The test uses
        // this as a barrier after the prepared data update.
        DataLoader.getInstance().executor.submit {}.get()
        DataLoader.getInstance().executor2.submit {}.get()
        val mine = createPack("Mine", "Me")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Navigates straight to the prepared stickers screen, with the pack id passed as the
        // pack_id argument.
        Navigation.findNavController(main, R.id.fragment_container).navigate(R.id.prepared_stickers_fragment, bundleOf("pack_id" to "prep_static_free"))
        idle()
        val screen = current(main)
        // The export button being enabled is taken as the sign that the pack's files are ready.
        waitUntil("the pack's files") { screen.requireView().findViewById<View>(R.id.button_export_pack).isEnabled }
        val list = screen.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        tap(list.getChildAt(list.childCount - 1))
        val popup = screen.childFragmentManager.fragments.first { it is DialogFragment }
        tap(popup.requireView().findViewById(R.id.button_getcode))

        val save = startNext(SaveActivity::class.java)
        val packs = save.findViewById<RecyclerView>(R.id.recycler_view)
        idle()
        tap(packs.getChildAt(titles(packs).indexOf("Mine")))
        assertTrue(save.isFinishing)
        val copied = stickers(mine).single()
        val png = File(app.filesDir, "$mine/${copied.fileNamePNG}").readBytes()
        // The copy counts as correct if some file under the cached prepared pack has exactly the
        // bytes of the PNG stored in the user pack.
        assertTrue(File(app.cacheDir, "preparedPacks/prep_static_free").walk().any { it.isFile && it.readBytes().contentEquals(png) })
    }

    private fun openMain(intent: Intent): Fragment {
        // setClass points the test's extras-only intent at MainActivity, so the activity starts
        // with sticker_pack_id.
        val main = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup().get()
        idle()
        return current(main)
    }

    /**
     * The nav host's primary navigation fragment is the screen currently shown.
     */
    private fun current(main: MainActivity): Fragment =
        main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.childFragmentManager.primaryNavigationFragment!!

    private fun titles(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }

    /**
     * Looks a pack up by id when one is given, otherwise by name. findFirst()!! throws if no pack
     * matches, and use closes the Realm instance when the block ends.
     */
    private fun stickers(packId: String? = null, titles: String? = null) = Realm.getDefaultInstance().use { realm ->
        val query = realm.where(StickerPack::class.java)
        (if (packId != null) query.equalTo("id", packId) else query.equalTo("name", titles)).findFirst()!!.stickers.toList()
    }
}
