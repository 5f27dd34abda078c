/*
 * Drives each export end to end under Robolectric. Packs are built in one of two ways: user packs
 * go through the app's own creation helpers, and prepared packs are written straight into the
 * Realm stores and the cache. Each test opens the pack screen in MainActivity, clicks a target in
 * the export sheet and then checks what the export left: MediaStore rows and their bytes, a zip
 * offered through a chooser, sticker sets recorded by BotApiServer, or WhatsApp's enable intent
 * and the content provider's rows. Every test starts fresh servers on free ports, empties both
 * stores and clears LoaderPreparedContent.tasks. exportFrom waits on the Export executor and the
 * main looper before any assertion runs. Started intents gather in one list that the helpers
 * share.
 */
package com.pellano.besticky.export

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.pellano.besticky.BsApplication
import com.pellano.besticky.R
import com.pellano.besticky.database.data.PackPrepared
import com.pellano.besticky.database.data.PathInfo
import com.pellano.besticky.database.data.StickerPack
import com.pellano.besticky.database.data.StickerPrepared
import com.pellano.besticky.export.telegram.TelegramAddPackTask
import com.pellano.besticky.export.whatsapp.StickerContentProvider
import com.pellano.besticky.export.whatsapp.WhatsAppUtils
import com.pellano.besticky.loader.LoaderPreparedContent
import com.pellano.besticky.ui.dialogs.ExportPackFragment
import com.pellano.besticky.ui.dialogs.MessageFragment
import com.pellano.besticky.ui.screen_main.MainActivity
import com.pellano.besticky.ui.screen_main.user_packs.webmUploadUrl
import com.pellano.besticky.ui.shop.ShopActivity
import com.pellano.besticky.utilities.PrefUtils
import com.pellano.besticky.utilities.createPack
import com.pellano.besticky.utilities.createStickerInPack
import com.pellano.besticky.utilities.getContentLanguage
import com.github.penfeizhou.animation.awebpencoder.WebPEncoder
import io.realm.Realm
import io.realm.RealmList
import net.lingala.zip4j.ZipFile
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.telegram.BotApiServer
import stubs.webm.WebmUploadServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Each export as a user starts it: a pack's screen, its Export button, then a target in the export
 * sheet. Telegram's Bot API and the WebM upload server are the stand-ins under stubs/; the
 * Telegram and WhatsApp apps are other programs, so those jobs end at the intent the app starts.
 */
@RunWith(RobolectricTestRunner::class)
class ExportTest {

    /**
     * Read from RuntimeEnvironment on every access, so it is always the application Robolectric
     * built for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var bot: BotApiServer
    private lateinit var upload: WebmUploadServer
    /**
     * Null until a pack screen is opened. openPreparedPack reuses it when it is set, and tearDown
     * shuts it down only when it is set.
     */
    private var activity: ActivityController<MainActivity>? = null
    /**
     * Keyed by MediaStore row URI and filled when the app opens an output stream on that row.
     * assertGallery reads the bytes back from here.
     */
    private val mediaStreams = HashMap<Uri, ByteArrayOutputStream>()

    @Before
    fun setUp() {
        // Port 0 lets the server take any free port. Its baseUrl is then handed to
        // TelegramAddPackTask so the app's Bot API calls reach this server.
        bot = BotApiServer.start(0)
        TelegramAddPackTask.setApiUrl(bot.baseUrl)
        upload = WebmUploadServer.start(0)
        // webmUploadUrl is a top-level var, reassigned here so this test's WebM conversions go to
        // this test's server.
        webmUploadUrl = upload.baseUrl
        clearStores()
        // The task map outlives a test just as the stores do. Clearing it keeps loader state from
        // an earlier test from carrying over to a pack with the same id.
        LoaderPreparedContent.tasks.clear()
        // What the gallery export writes into MediaStore rows is kept here.
        for (id in 1..20) {
            // Rows 1 to 20 cover the URIs that assertGallery derives from insert order, where the
            // n-th insert is expected at .../n. Up to 20 inserts per test are captured.
            val uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toString())
            // Each time the row is opened for writing, a new buffer replaces the old one in
            // mediaStreams, so only the last write to a row is checked.
            shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { ByteArrayOutputStream().also { mediaStreams[uri] = it } }
        }
    }

    @After
    fun tearDown() {
        // The safe calls make this a no-op when no screen was opened. The steps follow the
        // lifecycle order that ActivityController expects.
        activity?.pause()?.stop()?.destroy()
        bot.stop()
        upload.stop()
        clearStores()
    }

    /** The Realm stores outlive a test; each test starts and ends with them empty. */
    private fun clearStores() {
        // Both the default store (user packs and PathInfo rows) and the prepared-pack store are
        // wiped. use closes each instance after its transaction.
        for (realm in listOf(Realm.getDefaultInstance(), Realm.getInstance(BsApplication.configPrepared))) {
            realm.use {
                it.beginTransaction()
                it.deleteAll()
                it.commitTransaction()
            }
        }
    }

    @Test
    fun galleryExportWritesEveryStickerIntoMediaStore() {
        val packId = userPack("Cats", 2)
        exportFrom(openUserPack(packId), R.id.button_export_gallery)
        assertMessage(R.string.The_content_was_saved_to_Photos_)
        // These are the file names stored on the sticker rows. They serve both as the expected
        // DISPLAY_NAMEs and as paths under filesDir/packId.
        val pngs = stickers(packId).map { it.png }
        assertGallery("Pictures/Stickers/Cats", pngs.map { File(app.filesDir, "$packId/$it") }, pngs)

        // The same activity stays open, so this export's inserts follow the first export's inserts
        // in the resolver's list.
        val preparedId = preparedPack()
        exportFrom(openPreparedPack(preparedId), R.id.button_export_gallery)
        assertMessage(R.string.The_content_was_saved_to_Photos_)
        // Prepared stickers are saved under the pack's exportTitle and named by a two-digit index
        // plus the source name, so sticker 1's image.png becomes 01_image.png.
        assertGallery("Pictures/Stickers/dogs", (1..3).map { File(app.cacheDir, "preparedPacks/$preparedId/s$it/image.png") },
            (1..3).map { "0${it}_image.png" })
        // The next export's message tells of that export.
        exportFrom(currentScreen(), R.id.button_whats_app)
        // Answering RESULT_OK to the last started intent, WhatsApp's enable request, is what leads
        // the app to show the done message.
        shadowOf(activity!!.get()).receiveResult(startedIntents().last(), Activity.RESULT_OK, Intent())
        idle()
        assertMessage(R.string.save_dialog_message_done)
    }

    @Test
    fun shareBuildsAZipAndOffersIt() {
        val packId = userPack("Cats", 2)
        exportFrom(openUserPack(packId), R.id.button_export)
        // A user pack's zip has a fixed name, while a prepared pack's zip is named after its
        // exportTitle, as the second half of this test shows.
        assertZip(File(app.cacheDir, "stiker_pack.zip"), stickers(packId).associate { it.png to File(app.filesDir, "$packId/${it.png}") })

        val preparedId = preparedPack()
        exportFrom(openPreparedPack(preparedId), R.id.button_export)
        assertZip(File(app.cacheDir, "dogs.zip"), (1..3).associate { "0${it}_image.png" to File(app.cacheDir, "preparedPacks/$preparedId/s$it/image.png") })
    }

    @Test
    fun telegramUserPackAsksForTheUserThenBuildsTheSetOnTheBot() {
        val packId = userPack("Cats", 2)
        val screen = openUserPack(packId)
        exportFrom(screen, R.id.button_telegram)
        // No user id yet: the bot is opened, and it comes back with the id in a link.
        assertEquals("tg://resolve?domain=BestickyBot&start=" + getContentLanguage(), startedIntents().single().dataString)
        // Delivered as a new intent to the running activity, as if the bot had sent the user back.
        // The last path segment, 4242, is what ends up stored as the Telegram user id.
        activity!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("besticky://telegram/4242")))
        // Waiting for both the set and the message means the export has finished its work on other
        // threads before anything is read.
        waitUntil("the set on the bot") { bot.stickerSets.isNotEmpty() && message(currentScreen()) != null }
        assertEquals("4242", PrefUtils.getTelegramUserID(app))
        // The set name is the user pack's id joined to "_by_BestickyBot", the same bot name the
        // resolve link uses.
        val set = bot.stickerSets.getValue("${packId}_by_BestickyBot")
        assertEquals("Cats", set.title)
        assertEquals("4242", set.userId)
        val pngs = stickers(packId).map { File(app.filesDir, "$packId/${it.png}").readBytes() }
        // Two pack stickers plus one credit sticker appended last, which makes 3.
        assertEquals(3, set.stickers.size)
        set.stickers.take(2).forEachIndexed { i, sticker -> assertArrayEquals(pngs[i], sticker.data) }
        assertArrayEquals(app.assets.open("made_with_${getContentLanguage()}.png").readBytes(), set.stickers[2].data)
        // Then the app opens the set in Telegram.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("tg://addstickers?set=${packId}_by_BestickyBot", startedIntents().last().dataString)
    }

    @Test
    fun telegramAnimatedUserPackUploadsForWebmAndBuildsAVideoSet() {
        // With a user id already stored, the export skips the bot deep-link step and builds the
        // set at once.
        PrefUtils.setTelegramUserID(app, "4242")
        val packId = userPack("Moving", 2, animated = true)
        val screen = openUserPack(packId)
        exportFrom(screen, R.id.button_telegram)
        // Which branch runs depends on whether ffmpeg is found on the machine running the tests,
        // and each branch asserts its own outcome.
        if (WebmUploadServer.findFfmpeg() == null) {
            // Without ffmpeg the upload server answers an error, which the app reports.
            waitUntil("the upload error") { message(screen) != null }
            assertEquals(app.getString(R.string.dialog_message_no_internet), message(screen))
            return
        }
        waitUntil("the video set on the bot") { bot.stickerSets.isNotEmpty() && message(currentScreen()) != null }
        val set = bot.stickerSets.getValue("${packId}_by_BestickyBot")
        assertEquals(3, set.stickers.size)
        assertTrue(set.stickers.all { it.kind == "webm_sticker" })
        stickers(packId).forEachIndexed { i, sticker ->
            val webm = File(app.filesDir, "$packId/${sticker.fileName}.webm")
            assertArrayEquals(webm.readBytes(), set.stickers[i].data)
            // The first four bytes are read as one big-endian int.
            assertEquals(0x1A45DFA3, webm.inputStream().use { java.io.DataInputStream(it).readInt() }) // EBML
        }
        assertArrayEquals(app.assets.open("made_with_anim_${getContentLanguage()}.webm").readBytes(), set.stickers[2].data)
    }

    @Test
    fun telegramWithTheBotUnreachableEndsInTheExportError() {
        PrefUtils.setTelegramUserID(app, "4242")
        // Starting a server and stopping it at once gives a base URL on a port nothing listens on,
        // so every Bot API call fails to connect.
        TelegramAddPackTask.setApiUrl(BotApiServer.start(0).also { it.stop() }.baseUrl)
        val screen = openUserPack(userPack("Cats", 2))
        exportFrom(screen, R.id.button_telegram)
        // Only the screen's message is waited for; the assertion below then pins it to the export
        // error rather than the network message.
        waitUntil("the export error") { message(screen) != null }
        assertEquals(app.getString(R.string.dialog_message_error_export), message(screen))
    }

    @Test
    fun telegramPreparedPackOpensItsSet() {
        // Prepared packs are not built on the bot, so the export only opens the set. The expected
        // name maps P-1 to ios_P_1_by_BestickyBot: "ios_", then the id with '-' turned into '_',
        // then the bot suffix.
        exportFrom(openPreparedPack(preparedPack("P-1")), R.id.button_telegram)
        assertEquals("tg://addstickers?set=ios_P_1_by_BestickyBot", startedIntents().last().dataString)
        // An animated pack opens its WebM set.
        exportFrom(openPreparedPack(preparedPack("P-2", animated = true)), R.id.button_telegram)
        // The set name has the same form for an animated pack.
        assertEquals("tg://addstickers?set=ios_P_2_by_BestickyBot", startedIntents().last().dataString)
        // A pack that is not for Telegram doesn't offer it.
        val sheet = openSheet(openPreparedPack(preparedPack("P-3", forTelegram = false)))
        // The button stays in the sheet's layout but is hidden, so its visibility is asserted
        // rather than its absence.
        assertEquals(View.GONE, sheet.requireView().findViewById<View>(R.id.button_telegram).visibility)
    }

    @Test
    fun whatsAppGetsTheIntentAndReadsThePackFromTheProvider() {
        val packId = userPack("Cats", 2)
        exportFrom(openUserPack(packId), R.id.button_whats_app)
        // For a user pack the intent's name is the pack name given to createPack.
        assertWhatsAppIntent(packId, "Cats")
        assertProvider(packId, stickers(packId).map { it.webp to File(app.filesDir, "$packId/${it.webp}") })

        val preparedId = preparedPack()
        exportFrom(openPreparedPack(preparedId), R.id.button_whats_app)
        // For a prepared pack the name is the DEFAULT localized title "Dogs", not its readableId
        // "dogs".
        assertWhatsAppIntent(preparedId, "Dogs")
        // preparedPack writes no .webp files, so these s<n>_image.png.webp copies next to each
        // cached image must be produced by the export itself.
        assertProvider(preparedId, (1..3).map { "s${it}_image.png.webp" to File(app.cacheDir, "preparedPacks/$preparedId/s$it/image.png.webp") })
    }

    @Test
    fun whatsAppNeedsTwoStickers() {
        val screen = openUserPack(userPack("Lonely", 1))
        exportFrom(screen, R.id.button_whats_app)
        assertMessage(R.string.dialog_message_error_min_limit_stickers)
        // No started intent carries the enable action, so the one-sticker pack is stopped before
        // WhatsApp is asked.
        assertTrue(startedIntents().none { it.action == WhatsAppUtils.ACTION_ENABLE_STICKER_PACK })
    }

    // --- packs, made the way the app makes them

    private fun userPack(name: String, count: Int, animated: Boolean = false): String {
        // The returned id also names the pack's folder under filesDir, which later lookups use.
        val packId = createPack(name, "Me", animated)
        for (i in 1..count) {
            // Odd stickers are red and even ones blue, so neighbouring stickers differ in bytes; a
            // count of 2 gives red, then blue.
            val color = if (i % 2 == 0) Color.BLUE else Color.RED
            // The temp files have fixed names in filesDir and are rewritten for each sticker just
            // before createStickerInPack, which is given no file paths.
            write(File(app.filesDir, "sticker_tmp.png"), bitmap(color), Bitmap.CompressFormat.PNG)
            write(File(app.filesDir, "sticker_tmp.webp"), bitmap(color), Bitmap.CompressFormat.WEBP_LOSSLESS)
            if (animated) {
                File(app.filesDir, "sticker_tmp.gif").writeBytes(app.assets.open("made_with_anim_en.gif").readBytes())
                val encoder = WebPEncoder()
                // Three 100 ms frames: the sticker's own colour, then green, then yellow.
                for (c in listOf(color, Color.GREEN, Color.YELLOW)) {
                    encoder.addFrame(WebPEncoder.FrameInfo().apply { bitmap = bitmap(c); duration = 100 })
                }
                File(app.filesDir, "sticker_tmp_full_animation.webp").writeBytes(encoder.build())
            }
            createStickerInPack(packId, "\uD83D\uDE00", null, null)
        }
        return packId
    }

    private fun stickers(packId: String) = Realm.getDefaultInstance().use {
        // !! fails the test at once if no pack has this id.
        it.where(StickerPack::class.java).equalTo("id", packId).findFirst()!!.stickers.toList()
    }

    /** A loaded prepared pack "dogs" of 3 stickers, its files in the cache as the loader keeps them. */
    private fun preparedPack(packId: String = "D0G5-PACK", animated: Boolean = false, forTelegram: Boolean = true): String {
        // An animated pack keeps a WebP and a GIF per sticker, a still pack a single PNG. The same
        // list drives both the rows and the files written below.
        val files = if (animated) listOf("anim.webp", "anim.gif") else listOf("image.png")
        Realm.getInstance(BsApplication.configPrepared).use { realm ->
            realm.beginTransaction()
            // The second argument is the primary key; the sticker rows below use "<packId>/s<i>"
            // the same way.
            val pack = realm.createObject(PackPrepared::class.java, packId)
            pack.readableId = "dogs"
            pack.exportTitle = "dogs"
            // The DEFAULT entry is the title the WhatsApp test expects as the pack name.
            pack.localizedTitlesData = "{\"DEFAULT\":\"Dogs\"}"
            pack.isForTelegram = forTelegram
            pack.isAnimated = animated
            for (i in 1..3) {
                val sticker = realm.createObject(StickerPrepared::class.java, "$packId/s$i")
                if (animated) {
                    sticker.webp = files[0]
                    sticker.gif = files[1]
                    // "c<i>" matches the checksum on the PathInfo rows written below for each of
                    // this sticker's files.
                    sticker.webpChecksum = "c$i"
                } else {
                    sticker.image = files[0]
                    sticker.imageChecksum = "c$i"
                }
                sticker.emoji = "\uD83D\uDC36"
                // z_fok_pack is set to the sticker's position, 1 to 3.
                sticker.z_fok_pack = i
                pack.stickers.add(sticker)
            }
            realm.commitTransaction()
        }
        // The files and their PathInfo rows go into the default store, not into the prepared one.
        Realm.getDefaultInstance().use { realm ->
            realm.beginTransaction()
            for (i in 1..3) for (name in files) {
                val file = File(app.cacheDir, "preparedPacks/$packId/s$i/$name")
                file.parentFile!!.mkdirs()
                // Still images are cyan, except sticker 2, which is magenta, so the bytes the
                // assertions compare differ between neighbours.
                when (name) {
                    "anim.webp" -> file.writeBytes(WebPEncoder().addFrame(WebPEncoder.FrameInfo().apply { bitmap = bitmap(Color.CYAN); duration = 100 })
                        .addFrame(WebPEncoder.FrameInfo().apply { bitmap = bitmap(Color.MAGENTA); duration = 100 }).build())
                    "anim.gif" -> file.writeBytes(app.assets.open("made_with_anim_en.gif").readBytes())
                    else -> write(file, bitmap(if (i == 2) Color.MAGENTA else Color.CYAN), Bitmap.CompressFormat.PNG)
                }
                // The PathInfo key is the file's path relative to cacheDir, and its checksum is
                // the same "c<i>" as the sticker row's.
                realm.createObject(PathInfo::class.java, "preparedPacks/$packId/s$i/$name").checksum = "c$i"
            }
            realm.commitTransaction()
        }
        return packId
    }

    private fun bitmap(color: Int): Bitmap {
        // Every test image is a 512×512 ARGB_8888 bitmap filled with one colour.
        val bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawColor(color)
        return bitmap
    }

    private fun write(file: File, bitmap: Bitmap, format: Bitmap.CompressFormat) {
        // Quality 100 is passed for every format; use closes the stream even if compress fails.
        FileOutputStream(file).use { bitmap.compress(format, 100, it) }
    }

    // --- the screens

    private fun openUserPack(packId: String): Fragment {
        // The pack id extra makes MainActivity open that user pack's screen; setup() runs it
        // through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("sticker_pack_id", packId)).setup()
        idle()
        return currentScreen()
    }

    private fun openPreparedPack(packId: String): Fragment {
        // Reuses the activity when one is open, so a prepared pack can follow a user pack in the
        // same test.
        if (activity == null) activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity!!.get().findNavController().navigate(R.id.prepared_stickers_fragment, bundleOf("pack_id" to packId))
        idle()
        val screen = currentScreen()
        // The export button is only enabled once the screen is ready, so export clicks made after
        // this point find the pack's files.
        waitUntil("the pack's files") { screen.requireView().findViewById<View>(R.id.button_export_pack).isEnabled }
        return screen
    }

    private fun MainActivity.findNavController() = androidx.navigation.Navigation.findNavController(this, R.id.fragment_container)

    /**
     * The screen is the NavHost's primary navigation fragment. Each !! fails fast if any level is
     * missing.
     */
    private fun currentScreen(): Fragment =
        activity!!.get().supportFragmentManager.findFragmentById(R.id.fragment_container)!!.childFragmentManager.primaryNavigationFragment!!

    private fun openSheet(screen: Fragment): ExportPackFragment {
        screen.requireView().findViewById<View>(R.id.button_export_pack).performClick()
        idle()
        // The sheet is found by its tag in the screen's child fragment manager, where the export
        // button's click shows it.
        return screen.childFragmentManager.findFragmentByTag(ExportPackFragment.EXPORT_PACK_DIALOG_FRAGMENT) as ExportPackFragment
    }

    private fun exportFrom(screen: Fragment, target: Int) {
        // Pulls in intents started before this export, so .last() calls made afterwards refer to
        // what this export started.
        startedIntents()
        val sheet = openSheet(screen)
        sheet.requireView().findViewById<View>(target).performClick()
        idle()
        // A user without premium sees the shop first; closing it lets the export go on.
        startedIntents().lastOrNull { it.component?.className == ShopActivity::class.java.name }?.let {
            // Removing the shop intent keeps later .last() checks on the export's own intent.
            started.remove(it)
            shadowOf(activity!!.get()).receiveResult(it, Activity.RESULT_OK, Intent())
            idle()
        }
        // Submitting an empty task and blocking on it waits until the Export executor reaches it;
        // idle() then runs what the export posted back to the main thread.
        Export.getInstance().executor.submit {}.get()
        idle()
    }

    /**
     * Null until the message dialog is shown; the text comes from its MESSAGE argument.
     */
    private fun message(screen: Fragment): String? =
        screen.childFragmentManager.findFragmentByTag(MessageFragment.SAVE_END_DIALOG_FRAGMENT)?.arguments?.getString(MessageFragment.MESSAGE)

    private fun assertMessage(id: Int) {
        waitUntil("the message") { message(currentScreen()) != null }
        assertEquals(app.getString(id), message(currentScreen()))
    }

    /**
     * JUnit creates a new test instance for each test, so intents from earlier tests never appear
     * here.
     */
    private val started = ArrayList<Intent>()

    /** The intents the app started since the last export began. */
    private fun startedIntents(): List<Intent> {
        // Drains Robolectric's queue of started activities until it returns null, appending each
        // intent in the order it was started.
        while (true) started += shadowOf(app).nextStartedActivity ?: break
        return started.toList()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitUntil(what: String, cond: () -> Boolean) {
        // A 60-second wall-clock limit. Each round moves the main looper's clock 10 ms and sleeps
        // 10 ms so background threads can progress.
        val end = System.currentTimeMillis() + 60_000
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    // --- what the exports leave

    private fun assertGallery(relativePath: String, files: List<File>, names: List<String>) {
        // Only the rows inserted under this pack's RELATIVE_PATH are checked.
        val rows = shadowOf(app.contentResolver).insertStatements.filter {
            it.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH) == relativePath
        }
        val credit = "made_with_${getContentLanguage()}.png"
        // The credit image is inserted first and the stickers after it, in pack order.
        assertEquals(listOf(credit) + names, rows.map { it.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME) })
        // Row URIs are derived from insert order, with the n-th insert overall at .../n, and this
        // pack's rows are the last rows.size inserts. In the gallery test the user pack makes 3
        // inserts, so the prepared pack's 4 rows are ids 4 to 7.
        val uris = shadowOf(app.contentResolver).insertStatements.indices.map {
            Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, (it + 1).toString())
        }.takeLast(rows.size)
        assertArrayEquals(app.assets.open(credit).readBytes(), mediaStreams.getValue(uris[0]).toByteArray())
        files.forEachIndexed { i, file -> assertArrayEquals(file.readBytes(), mediaStreams.getValue(uris[i + 1]).toByteArray()) }
    }

    private fun assertZip(zip: File, entries: Map<String, File>) {
        // Share starts a chooser that wraps the actual ACTION_SEND intent.
        val chooser = startedIntents().last()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/zip", send.type)
        @Suppress("DEPRECATION")
        assertEquals("content://com.pellano.besticky.fileprovider/cache/${zip.name}", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        val credit = "made_with_${getContentLanguage()}.png"
        ZipFile(zip).use { z ->
            assertEquals(entries.keys + credit, z.fileHeaders.map { it.fileName }.toSet())
            entries.forEach { (name, file) -> assertArrayEquals(file.readBytes(), z.getInputStream(z.getFileHeader(name)).readBytes()) }
            assertArrayEquals(app.assets.open(credit).readBytes(), z.getInputStream(z.getFileHeader(credit)).readBytes())
        }
    }

    private fun assertWhatsAppIntent(packId: String, name: String) {
        val intent = startedIntents().last()
        assertEquals(WhatsAppUtils.ACTION_ENABLE_STICKER_PACK, intent.action)
        assertEquals(packId, intent.getStringExtra("sticker_pack_id"))
        assertEquals(StickerContentProvider.AUTHORITY, intent.getStringExtra("sticker_pack_authority"))
        assertEquals(name, intent.getStringExtra("sticker_pack_name"))
    }

    private fun assertProvider(packId: String, stickers: List<Pair<String, File>>) {
        val base = "content://${StickerContentProvider.AUTHORITY}"
        // The metadata row gives the pack id and the tray icon's file name.
        app.contentResolver.query(Uri.parse("$base/metadata/$packId"), null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(packId, it.getString(it.getColumnIndexOrThrow("sticker_pack_identifier")))
            assertEquals("ic_pack.png", it.getString(it.getColumnIndexOrThrow("sticker_pack_icon")))
        }
        val credit = "made_with_${getContentLanguage()}.webp"
        val rows = app.contentResolver.query(Uri.parse("$base/stickers/$packId"), null, null, null, null)!!.use {
            // generateSequence stops at the first null, which comes after the last row.
            generateSequence { if (it.moveToNext()) it.getString(it.getColumnIndexOrThrow("sticker_file_name")) else null }.toList()
        }
        // The provider lists the stickers in pack order, followed by the WebP credit.
        assertEquals(stickers.map { it.first } + credit, rows)
        // Reads each file through the provider's asset URI, the same path WhatsApp reads from.
        fun read(name: String) = app.contentResolver.openAssetFileDescriptor(Uri.parse("$base/stickers_asset/$packId/$name"), "r")!!
            .createInputStream().use { it.readBytes() }
        stickers.forEach { (name, file) -> assertArrayEquals(file.readBytes(), read(name)) }
        assertArrayEquals(app.assets.open(credit).readBytes(), read(credit))
        // Only checks that the tray icon is present and non-empty; its bytes are not compared.
        assertTrue(read("ic_pack.png").isNotEmpty())
    }
}
