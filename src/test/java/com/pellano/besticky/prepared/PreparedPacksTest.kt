/*
 * Robolectric tests of prepared sticker packs as a user meets them from the main screen: tab
 * lists, opening a pack and downloading its files, the sticker dialog, saving into user packs,
 * sharing, the paid and unlock paths, and the daily export limit. setUp fills the prepared
 * database as the splash does, bundled data first and then the server's newer version, and only
 * then builds MainActivity. Private helpers walk the screens: packList taps a tab, openPack opens
 * its first pack, openSticker opens a sticker's dialog, and startedIntents drains the activities
 * started since the last read. User packs live in the default Realm, prepared packs in the
 * prepared Realm configuration.
 */
package com.pellano.besticky.prepared

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.pellano.besticky.BsApplication
import com.pellano.besticky.CommonFragment
import com.pellano.besticky.R
import com.pellano.besticky.allowDialogs
import com.pellano.besticky.database.data.PackPrepared
import com.pellano.besticky.database.data.Sticker
import com.pellano.besticky.database.data.StickerPack
import com.pellano.besticky.emptyStores
import com.pellano.besticky.loader.DataLoader
import com.pellano.besticky.loader.LoaderPreparedContent
import com.pellano.besticky.loader.State
import com.pellano.besticky.loader.TaskCallback
import com.pellano.besticky.remote_config.RCDefaults
import com.pellano.besticky.startContentServer
import com.pellano.besticky.ui.SaveActivity
import com.pellano.besticky.ui.dialogs.ExportPackFragment
import com.pellano.besticky.ui.dialogs.MessageFragment
import com.pellano.besticky.ui.dialogs.PreparedStickerDialogFragment
import com.pellano.besticky.ui.screen_main.MainActivity
import com.pellano.besticky.ui.screen_main.user_packs.UserStickersFragment
import com.pellano.besticky.ui.shop.InstagramDialogActivity
import com.pellano.besticky.ui.shop.ShopActivity
import com.pellano.besticky.ui.shop.TikTokDialogActivity
import com.pellano.besticky.utilities.createPack
import com.pellano.besticky.waitUntil
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import stubs.content.ContentServer
import java.io.File
import java.time.Duration

/**
 * Prepared packs from the main screen: the bundled packs updated from the content server stand-in
 * (stubs/content: "Static Free 2", free, 4 stickers; "Animated Paid", paid, 2 stickers).
 */
@RunWith(RobolectricTestRunner::class)
class PreparedPacksTest {
    /**
     * A getter, so each use reads the application Robolectric made for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Directory whose files are compared byte for byte with what the app cached.
     */
    private val served = File("stubs/content")
    /**
     * Nullable and reassignable because tests stop and restart the server; tearDown stops
     * whichever one is current.
     */
    private var server: ContentServer? = null
    /**
     * Kept as the controller, not the activity, so tearDown can pause, stop and destroy it and
     * tests can deliver new intents to it.
     */
    private lateinit var main: ActivityController<MainActivity>

    @Before
    fun setUp() {
        // Robolectric's native graphics look up java.nio's buffer classes on first use; first done
        // on a Glide thread that a cancel interrupts, the lookup fails and aborts the JVM.
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
        // Cleared before and after each test, so FileProvider reads its roots again against this
        // test's cache dir.
        forgetFileProviderRoots()
        emptyStores()
        allowDialogs()
        // Empties the loader's static task collection, so no download state from an earlier test
        // carries over.
        LoaderPreparedContent.tasks.clear()
        server = startContentServer()
        // The splash's order: the bundled packs, then the server's newer version.
        var done = false
        DataLoader.updatePreparedDb(true, null)
        // The callback sets done on both success and error, so setUp goes on even if the update
        // fails and the tests' own assertions report it.
        DataLoader.updatePreparedDb(false, object : TaskCallback {
            override fun onShowProgress() {}
            override fun onProgress(progress: Int) {}
            override fun onSuccess() { done = true }
            override fun onHideProgress() {}
            override fun onError(clearDb: Boolean) { done = true }
        })
        waitUntil("the prepared packs") { done }
        // Built only after the database is filled, so the lists read the final packs.
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    @After
    fun tearDown() {
        // The activity is torn down first, then the server, then FileProvider's cached roots.
        main.pause().stop().destroy()
        server?.stop()
        forgetFileProviderRoots()
    }

    /** FileProvider keeps the roots it read in a static map, and each test has its own cache dir. */
    private fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    @Test
    fun tabsListThePacksWithCoversAndPaymentBadges() {
        // Each tab lists one pack: the paid animated one shows a payment badge, and the free
        // static one hides it and holds 4 stickers.
        val animated = packList(R.id.button_animated)
        assertEquals(1, animated.adapter!!.itemCount)
        assertEquals("Animated Paid", row(animated).findViewById<TextView>(R.id.title_view).text.toString())
        assertEquals(View.VISIBLE, row(animated).findViewById<View>(R.id.payment_icon).visibility)
        val static = packList(R.id.button_static)
        assertEquals(1, static.adapter!!.itemCount)
        assertEquals("Static Free 2", row(static).findViewById<TextView>(R.id.title_view).text.toString())
        assertEquals(View.GONE, row(static).findViewById<View>(R.id.payment_icon).visibility)
        assertEquals(4, row(static).findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        // The cover comes from the server into the cache, then shows behind the title (green).
        waitUntil("the cover") {
            (row(static).findViewById<ImageView>(R.id.background_image).drawable as? BitmapDrawable)?.bitmap
                ?.let { it.getPixel(it.width / 2, it.height / 2) } == 0xFF43A047.toInt()
        }
        // The cached cover must be the served file byte for byte, at the same relative path under
        // cacheDir.
        assertArrayEquals(File(served, "preparedPacks/prep_static_free/cover.png").readBytes(),
            File(app.cacheDir, "preparedPacks/prep_static_free/cover.png").readBytes())
    }

    @Test
    fun openedPackDownloadsItsStickersThenEnablesExport() {
        // Stopping the server first makes the download fail, so the pack is opened without waiting
        // for its files.
        server!!.stop()
        val offline = openPack(R.id.button_static, waitForFiles = false)
        // The loader's state is polled because downloads run off the main thread; the idle then
        // lets the screen apply the error.
        waitUntil("the failed download") { LoaderPreparedContent.getPackState("prep_static_free") == State.ERROR }
        idle()
        // Export stays disabled while the pack's files are missing.
        assertFalse(offline.requireView().findViewById<View>(R.id.button_export_pack).isEnabled)
        // Back, the server again, and the pack once more.
        main.get().onBackPressedDispatcher.onBackPressed()
        idle()
        server = startContentServer()
        // Opened again with a server running, openPack now waits until export is enabled, meaning
        // the files are in.
        val pack = openPack(R.id.button_static)
        assertEquals("Static Free 2", pack.requireView().findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.toolbar).title)
        // Sticker n sits at grid position n, so the grid counts one more item than the pack's 4
        // stickers.
        assertEquals(5, grid(pack).adapter!!.itemCount)
        // 0$i builds the two-digit names 01 to 04, used for both the folder and the file.
        for (i in 1..4) {
            assertArrayEquals(File(served, "preparedPacks/prep_static_free/0$i/0$i.png").readBytes(),
                File(app.cacheDir, "preparedPacks/prep_static_free/0$i/0$i.png").readBytes())
        }
    }

    @Test
    fun tappingAStickerShowsItsDialog() {
        // The second sticker's dialog carries the id prep_static_free/02. For this free pack, save
        // shows and the payment badge and premium button stay hidden.
        val dialog = openSticker(openPack(R.id.button_static), 2)
        assertEquals("prep_static_free/02", dialog.requireArguments().getString("sticker_id"))
        val view = dialog.requireView()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.container_button_save).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.payment_icon).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.button_premium).visibility)
        // The sticker image loads asynchronously, so the test polls for it.
        waitUntil("the sticker") { view.findViewById<ImageView>(R.id.sticker_view).drawable is BitmapDrawable }
    }

    @Test
    fun savingWithNoUserPackMakesMyPackAndOpensIt() {
        // With no user pack yet, save creates My Pack with publisher Me, and the app then opens
        // that pack.
        click(openSticker(openPack(R.id.button_static), 2), R.id.button_getcode)
        val packs = userPacks()
        assertEquals(listOf("My Pack"), packs.map { it.name })
        assertEquals("Me", packs[0].publisher)
        showsSticker(openedUserPack(packs[0].id), "prep_static_free/02/02.png")
    }

    @Test
    fun savingWithUserPacksGoesThroughSaveActivity() {
        // Two user packs make saving ask which one: Cats is static and empty, Moving is animated.
        val cats = createPack("Cats", "Me")
        val moving = createPack("Moving", "Me", animated = true)
        Realm.getDefaultInstance().use {
            it.beginTransaction()
            // The sticker gets id moving + "_01" and gives Moving one sticker, which the final
            // count still expects unchanged.
            it.where(StickerPack::class.java).equalTo("id", moving).findFirst()!!.stickers.add(it.createObject(Sticker::class.java, "${moving}_01"))
            it.commitTransaction()
        }
        click(openSticker(openPack(R.id.button_static), 3), R.id.button_getcode)
        // Saving goes through SaveActivity with the prepared sticker's id, and the test builds
        // that activity from the started intent.
        val intent = startedIntents().single { it.component?.className == SaveActivity::class.java.name }
        assertEquals("prep_static_free/03", intent.getStringExtra(SaveActivity.PREPARED_STICKER_ID))
        val save = Robolectric.buildActivity(SaveActivity::class.java, intent).setup().get()
        assertTrue(save.findViewById<ImageView>(R.id.sticker_view).drawable is BitmapDrawable)
        val list = save.findViewById<RecyclerView>(R.id.recycler_view)
        // Polls until both user packs are laid out in the list.
        waitUntil("the user packs") { shown(list) == 2 }
        // Taps the one row whose title matches, allowing dialogs again first, as openSticker and
        // exportAny do.
        fun tap(name: String) {
            allowDialogs()
            (0..1).map { row(list, it) }.single { it.findViewById<TextView>(R.id.title).text == name }.performClick()
            idle()
        }
        // A static sticker doesn't go into an animated pack.
        tap("Moving")
        // Picking the animated pack shows the static-only message and leaves SaveActivity open.
        assertEquals(save.getString(R.string.static_stickerpack_only),
            save.supportFragmentManager.findFragmentByTag(MessageFragment.SAVE_END_DIALOG_FRAGMENT)!!.requireArguments().getString(MessageFragment.MESSAGE))
        assertFalse(save.isFinishing)
        // Cats accepts the sticker: SaveActivity finishes, Cats now holds 1 sticker, Moving still
        // 1, and the app opens Cats showing the copied file.
        tap("Cats")
        assertTrue(save.isFinishing)
        assertEquals(mapOf("Cats" to 1, "Moving" to 1), userPacks().associate { it.name to it.stickers.size })
        showsSticker(openedUserPack(cats), "prep_static_free/03/03.png")
    }

    @Test
    fun shareSendsTheStickersFile() {
        // Share starts exactly one activity, a chooser around an ACTION_SEND that carries the
        // sticker's content uri.
        click(openSticker(openPack(R.id.button_static), 1), R.id.button_share)
        val chooser = startedIntents().single()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // FileProvider builds the uri from its cache root, so the path mirrors the file's path
        // under cacheDir; reading it back must give the served bytes.
        assertEquals("content://com.pellano.besticky.fileprovider/cache/preparedPacks/prep_static_free/01/01.png", uri.toString())
        assertArrayEquals(File(served, "preparedPacks/prep_static_free/01/01.png").readBytes(),
            app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    @Test
    fun paidPackLeadsToTheShopAndSharesNothing() {
        // In the paid pack the sticker dialog hides save, and premium and share both send the user
        // to the shop with type ss_export.
        val pack = openPack(R.id.button_animated)
        assertEquals(View.VISIBLE, pack.requireView().findViewById<View>(R.id.payment_icon).visibility)
        val dialog = openSticker(pack, 1)
        assertEquals(View.GONE, dialog.requireView().findViewById<View>(R.id.container_button_save).visibility)
        click(dialog, R.id.button_premium)
        assertShop("ss_export")
        click(dialog, R.id.button_share)
        assertShop("ss_export")
    }

    @Test
    fun unlockFlagsSendAPaidTikTokPackToTheirDialogsOnly() {
        // Retags the free static pack as paid and for TikTok in the prepared Realm, so its unlock
        // path follows the remote-config flags.
        tagStaticPack("PAID,TIKTOK")
        val pack = openPack(R.id.button_static)
        // Sets unlock_content as a remote-config default, taps save in a fresh sticker dialog and
        // returns the one activity it started.
        fun saveLeadsTo(unlock: String): Intent {
            FirebaseRemoteConfig.getInstance().setDefaultsAsync(RCDefaults.defaults + ("unlock_content" to unlock))
            click(openSticker(pack, 1), R.id.button_getcode)
            return startedIntents().single()
        }
        // Traced cases: tik_tok false with instagram true gives the Instagram dialog, and both
        // true gives the shop; tik_tok true alone gives the TikTok dialog only for a pack tagged
        // TIKTOK.
        assertEquals(InstagramDialogActivity::class.java.name, saveLeadsTo("{\"tik_tok\":false,\"instagram\":true}").component!!.className)
        assertEquals(ShopActivity::class.java.name, saveLeadsTo("{\"tik_tok\":true,\"instagram\":true}").component!!.className)
        // A pack that isn't for TikTok goes to the shop whatever the flags say.
        tagStaticPack("PAID")
        assertEquals(ShopActivity::class.java.name, saveLeadsTo("{\"tik_tok\":true,\"instagram\":false}").component!!.className)
        // None of the taps so far saved anything.
        assertEquals(emptyList<StickerPack>(), userPacks())
        tagStaticPack("PAID,TIKTOK")
        val unlock = saveLeadsTo("{\"tik_tok\":true,\"instagram\":false}")
        assertEquals(TikTokDialogActivity::class.java.name, unlock.component!!.className)
        // Following on TikTok unlocks it: the open sticker dialog drops its badge and saves.
        val dialog = pack.childFragmentManager.findFragmentByTag(PreparedStickerDialogFragment.PREPARED_STICKER_DIALOG_FRAGMENT)!!
        assertEquals(View.VISIBLE, dialog.requireView().findViewById<View>(R.id.payment_icon).visibility)
        // The TikTok screen is built from the unlock intent; follow and then get gift unlock the
        // pack, and after idling the open dialog hides its badge.
        val tikTok = Robolectric.buildActivity(TikTokDialogActivity::class.java, unlock).setup().get()
        tikTok.findViewById<View>(R.id.button_follow).performClick()
        tikTok.findViewById<View>(R.id.button_get_gift).performClick()
        idle()
        assertEquals(View.GONE, dialog.requireView().findViewById<View>(R.id.payment_icon).visibility)
        // Saving now goes through and, with no user pack, makes My Pack.
        click(dialog, R.id.button_getcode)
        assertEquals(listOf("My Pack"), userPacks().map { it.name })
    }

    @Test
    fun exportIsLimitedToThreeADayWhileRemoteConfigSaysSo() {
        val pack = openPack(R.id.button_static)
        // Off by default: a fourth export goes on.
        repeat(4) { assertEquals(Intent.ACTION_CHOOSER, exportAny(pack)?.action) }
        // The four earlier exports don't count once the limit turns on: three more still reach the
        // chooser, and the fourth returns null.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(RCDefaults.defaults + ("pack_export" to "{\"allowOnlyThreeTimesPerDay\":true}"))
        repeat(3) { assertEquals(Intent.ACTION_CHOOSER, exportAny(pack)?.action) }
        assertNull(exportAny(pack))
        // The refused export shows a message with the limit title; after the looper clock moves on
        // 4 seconds, the app opens the shop with type android_ss_internal.
        assertEquals(app.getString(R.string.export_limit_title),
            (pack.childFragmentManager.findFragmentByTag(MessageFragment.SAVE_END_DIALOG_FRAGMENT) as Fragment).requireArguments().getString(MessageFragment.TITLE))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertShop("android_ss_internal")
    }

    // --- the screens, as a user goes through them

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The fragment now shown in the main screen's container: the packs screen, an opened prepared
     * pack or a user pack.
     */
    private fun screen(): Fragment =
        main.get().supportFragmentManager.findFragmentById(R.id.fragment_container)!!.childFragmentManager.primaryNavigationFragment!!

    /** The list of packs of a tab of the main screen. */
    private fun packList(tab: Int): RecyclerView {
        val packs = screen()
        packs.requireView().findViewById<View>(tab).performClick()
        idle()
        // The tab's list lives in the packs screen's own child container.
        val tabList = packs.childFragmentManager.findFragmentById(R.id.fragment_container) as CommonFragment
        // A list takes one tap a second (wall clock); each tap here is the user's first.
        tabList.lastClickTime = 0
        val list = tabList.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil("the packs") { shown(list) > 0 }
        return list
    }

    /** How many items the list shows, all of them laid out. */
    private fun shown(list: RecyclerView): Int {
        // Returns -1 while any item still lacks a view holder, so shown(list) > 0 passes only when
        // every row is laid out; an empty list gives 0 either way.
        val count = list.adapter?.itemCount ?: 0
        return if ((0 until count).all { list.findViewHolderForAdapterPosition(it) != null }) count else -1
    }

    /** The view that shows an item now (a changed item gets a new one). */
    private fun row(list: RecyclerView, position: Int = 0) = list.findViewHolderForAdapterPosition(position)!!.itemView

    /** Taps the first pack of a tab; the pack's screen once its files are in. */
    private fun openPack(tab: Int, waitForFiles: Boolean = true): Fragment {
        // The tap goes on the title view of the first row.
        row(packList(tab)).findViewById<View>(R.id.title_view).performClick()
        idle()
        val pack = screen()
        // Export becomes enabled once the pack's files are downloaded, so that is the state
        // polled.
        if (waitForFiles) waitUntil("the pack's files") { pack.requireView().findViewById<View>(R.id.button_export_pack).isEnabled }
        return pack
    }

    private fun grid(pack: Fragment) = pack.requireView().findViewById<RecyclerView>(R.id.recycler_view)

    /** Taps the n-th sticker (from 1) of an opened pack. */
    private fun openSticker(pack: Fragment, n: Int): PreparedStickerDialogFragment {
        allowDialogs()
        // Polls until the n-th grid item shows its cover image, taps it, and finds the dialog by
        // its tag in the pack's child fragment manager.
        waitUntil("the sticker") { grid(pack).findViewHolderForAdapterPosition(n)?.itemView?.findViewById<View>(R.id.cover_image)?.visibility == View.VISIBLE }
        row(grid(pack), n).performClick()
        idle()
        return pack.childFragmentManager.findFragmentByTag(PreparedStickerDialogFragment.PREPARED_STICKER_DIALOG_FRAGMENT) as PreparedStickerDialogFragment
    }

    private fun click(dialog: Fragment, id: Int) {
        dialog.requireView().findViewById<View>(id).performClick()
        idle()
    }

    /** The intents started since the last call. */
    private fun startedIntents(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    private fun assertShop(type: String) {
        // Exactly one intent must have started, to ShopActivity with the given type extra; any
        // other intent makes single() fail.
        val shop = startedIntents().single()
        assertEquals(ShopActivity::class.java.name, shop.component!!.className)
        assertEquals(type, shop.getStringExtra("type"))
    }

    private fun userPacks(): List<StickerPack> = Realm.getDefaultInstance().use { it.where(StickerPack::class.java).findAll().toList() }

    /** The user pack the app opened (MainActivity.openUserPack), delivered to the main screen. */
    private fun openedUserPack(packId: String): Fragment {
        // The app opens a user pack by starting MainActivity with the pack id; the test delivers
        // that intent to the running activity through newIntent rather than building a new one.
        val intent = startedIntents().single { it.component?.className == MainActivity::class.java.name }
        assertEquals(packId, intent.getStringExtra("sticker_pack_id"))
        main.newIntent(intent)
        idle()
        return screen() as UserStickersFragment
    }

    /** The user pack's one sticker shows, copied from the prepared file. */
    private fun showsSticker(userPack: Fragment, preparedFile: String) {
        val grid = grid(userPack)
        // Three grid items for the pack's one sticker, whose view is at position 2.
        assertEquals(3, grid.adapter!!.itemCount)
        waitUntil("the sticker's image") { grid.findViewHolderForAdapterPosition(2)?.itemView?.findViewById<ImageView>(R.id.cover_image)?.drawable != null }
        // The pack is found by the fragment's pack_id argument, and its file under filesDir/packId
        // must match the prepared file in the cache byte for byte.
        val pack = userPacks().single { it.id == (userPack.arguments!!.getString("pack_id")) }
        assertArrayEquals(File(app.cacheDir, "preparedPacks/$preparedFile").readBytes(),
            File(app.filesDir, "${pack.id}/${pack.stickers.single().fileNamePNG}").readBytes())
    }

    /**
     * Rewrites the prepared pack's tags and derives isPaid and isTikTok from them: PAID,TIKTOK
     * sets both true, and PAID alone sets only isPaid.
     */
    private fun tagStaticPack(tags: String) = Realm.getInstance(BsApplication.configPrepared).use {
        it.beginTransaction()
        val pack = it.where(PackPrepared::class.java).equalTo("id", "prep_static_free").findFirst()!!
        pack.tags = tags
        pack.isPaid = tags.contains("PAID")
        pack.isTikTok = tags.contains("TIKTOK")
        it.commitTransaction()
    }

    /** Export button, then the share target; the chooser it led to, if any. */
    private fun exportAny(pack: Fragment): Intent? {
        allowDialogs()
        // The export button opens a sheet, and its export button starts the export itself.
        pack.requireView().findViewById<View>(R.id.button_export_pack).performClick()
        idle()
        val sheet = pack.childFragmentManager.findFragmentByTag(ExportPackFragment.EXPORT_PACK_DIALOG_FRAGMENT)!!
        sheet.requireView().findViewById<View>(R.id.button_export).performClick()
        idle()
        // Blocks on an empty task submitted to the export executor, then idles the looper again,
        // before the started intents are read.
        com.pellano.besticky.export.Export.getInstance().executor.submit {}.get()
        idle()
        // Null when the export started nothing, as when the daily limit refuses it; more than one
        // intent throws.
        return startedIntents().singleOrNull()
    }
}
