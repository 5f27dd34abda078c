/*
 * Runs DataLoader's three database updates (templates, prepared packs and sticker image packs) in
 * three setups: against the bundled assets, against a ContentServer serving stubs/content, and
 * against a server that holds only checksums. It then checks the three Realm stores and the
 * per-pack file loaders. Each update reports through a TaskCallback that Recorder counts. Tests
 * wait until every Recorder is done, then drain both DataLoader executors and the main looper
 * before they assert. setUp first drains leftover work, then clears the stores and the loaders'
 * task maps so that no test sees another's state.
 */
package com.pellano.besticky.loader

import android.os.Looper
import com.pellano.besticky.BsApplication
import com.pellano.besticky.database.data.DbInfo
import com.pellano.besticky.database.data.PackPrepared
import com.pellano.besticky.database.data.PackTemplate
import com.pellano.besticky.database.data.PathInfo
import com.pellano.besticky.database.data.StickerTemplate
import com.pellano.besticky.database.data.stickerdb.StickerImagePack
import com.pellano.besticky.utilities.Utilities
import com.pellano.besticky.utilities.getLocalizedTitle
import io.realm.Realm
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.content.ContentServer

/**
 * The launch-time loads as SplashActivity starts them (DataLoader), offline from the bundled assets
 * and online from the content server stand-in (stubs/content, a newer version), and the per-pack
 * files the screens ask for afterwards.
 */
@RunWith(RobolectricTestRunner::class)
class ContentLoadTest {

    /**
     * done turns true at the first success or error. errors keeps the clearDb flag of each error
     * call.
     */
    private class Recorder : TaskCallback {
        var successes = 0
        val errors = ArrayList<Boolean>()
        val done get() = successes + errors.size > 0
        override fun onShowProgress() {}
        override fun onProgress(progress: Int) {}
        override fun onSuccess() { successes++ }
        override fun onHideProgress() {}
        override fun onError(clearDb: Boolean) { errors.add(clearDb) }
    }

    /**
     * A relative path, resolved against the working directory of the test run.
     */
    private val served = File("stubs/content")
    private var server: ContentServer? = null

    @Before
    fun setUp() {
        // The stores and the loaders' state live as long as the test process: start each test empty.
        drain()
        // The same three stores that DataLoader fills: templates in the default one, prepared
        // packs and sticker image packs in their own.
        for (realm in listOf(Realm.getDefaultInstance(), Realm.getInstance(BsApplication.configPrepared),
                Realm.getInstance(BsApplication.configStickers))) {
            realm.use { it.beginTransaction(); it.deleteAll(); it.commitTransaction() }
        }
        LoaderTemplateContent.tasks.clear()
        LoaderPreparedContent.tasks.clear()
        CoverLoader.tasks.clear()
    }

    @After
    fun tearDown() {
        server?.stop()
    }

    private fun serve(root: File) {
        server = ContentServer.start(root, 0)
        // Points the app's content loading at this server.
        Utilities.setUrl(server!!.baseUrl)
    }

    private fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // Unlike the export test's helper, this only runs what is already due on the main
            // looper and does not move its clock.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Waits until both DataLoader queues are empty, then delivers what they posted. */
    private fun drain() {
        // Each empty task returns only once its executor reaches it, after the updates queued
        // before it.
        DataLoader.getInstance().executor.submit {}.get()
        DataLoader.getInstance().executor2.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertSucceededOnce(vararg callbacks: Recorder) {
        // Both counts are checked after the drain, so a second or late callback still fails the
        // test.
        waitUntil("the loads") { callbacks.all { it.done } }
        drain()
        for (c in callbacks) {
            assertEquals(emptyList<Boolean>(), c.errors)
            assertEquals(1, c.successes)
        }
    }

    private fun cached(path: String) = File(BsApplication.context().cacheDir, path)

    @Test
    fun offlineLoadFromAssetsFillsTheThreeStores() {
        val t = Recorder(); val p = Recorder(); val s = Recorder()
        // The first argument is true for every call here, and the checks below expect the bundled
        // assets' content.
        DataLoader.updateTemplatesDb(true, t)
        DataLoader.updatePreparedDb(true, p)
        DataLoader.updateStickerDb(true, s)
        assertSucceededOnce(t, p, s)

        Realm.getDefaultInstance().use { realm ->
            val packs = realm.where(PackTemplate::class.java).findAll()
            assertEquals(2, packs.size)
            val faces = packs.first { it.id == "tpl_faces" }
            assertEquals("Funny Faces", faces.title)
            assertTrue(faces.isLocal)
            // Compared as the stored string, exactly as the assets give it.
            assertEquals("_EN__DEFAULT_", faces.regions)
            assertTrue(packs.first { it.id == "tpl_party" }.isPaid)
            assertFalse(faces.isPaid)
            val template = realm.where(StickerTemplate::class.java).equalTo("id", "tpl_faces/01").findFirst()!!
            assertEquals(4, template.layers.size)
            val face = template.layers.first { it.faceSnap != null }
            assertEquals(234f, face.faceSnap.leftEye.x)
            assertEquals(250f, face.faceSnap.rightEye.y)
            assertEquals("face", template.layers.first { it.source == "mask.png" }.maskToLayerId)
            val fg = template.layers.first { it.source == "foreground.png" }.affineTransform
            // A row-major 3×3 matrix that scales by 0.5 and translates by 140 on both axes.
            assertArrayEquals(floatArrayOf(0.5f, 0f, 140f, 0f, 0.5f, 140f, 0f, 0f, 1f), fg.toFloatArray(), 0f)
        }
        Realm.getInstance(BsApplication.configPrepared).use { realm ->
            val packs = realm.where(PackPrepared::class.java).findAll()
            assertEquals(2, packs.size)
            val free = packs.first { it.id == "prep_static_free" }
            val paid = packs.first { it.id == "prep_animated_paid" }
            assertEquals("Static Free", free.getLocalizedTitle("EN"))
            assertEquals(3, free.stickers.size)
            assertFalse(free.isPaid || free.isAnimated)
            assertTrue(paid.isPaid && paid.isAnimated)
        }
        Realm.getInstance(BsApplication.configStickers).use { realm ->
            val packs = realm.where(StickerImagePack::class.java).findAll()
            assertEquals(2, packs.size)
            assertTrue(packs.all { it.isLocal })
            // Sorted by priority, the packs hold 3 and then 2 stickers.
            assertEquals(listOf(3, 2), packs.sortedBy { it.priority }.map { it.stickers.size })
        }

        // The screens then take each pack's files from the assets.
        LoaderTemplateContent.addTask("tpl_faces/01")
        LoaderPreparedContent.addPackLoadingTask("prep_static_free")
        // Waiting for either FINISHED or ERROR makes a failed load show up as an assertion below
        // rather than as a timeout.
        waitUntil("the template content") { LoaderTemplateContent.getState("tpl_faces/01") in arrayOf(State.FINISHED, State.ERROR) }
        waitUntil("the prepared pack") { LoaderPreparedContent.getPackState("prep_static_free") in arrayOf(State.FINISHED, State.ERROR) }
        assertEquals(State.FINISHED, LoaderTemplateContent.getState("tpl_faces/01"))
        assertTrue(cached("tpl_faces/01/cover.png_tpl_faces-01-1").isFile)
        assertTrue(cached("tpl_faces/01/mask.png").isFile)
        assertEquals(State.FINISHED, LoaderPreparedContent.getPackState("prep_static_free"))
        assertTrue(cached("preparedPacks/prep_static_free/03/03.png").isFile)
        assertTrue(cached("preparedPacks/prep_static_free/ic_pack.png").isFile)
    }

    @Test
    fun onlineUpdateReplacesTheBundledVersion() {
        serve(served)
        // The launch order of SplashActivity.init when online and the stores are empty.
        val t = Recorder(); val p = Recorder(); val s = Recorder()
        // Each store is first filled from the assets with no callback and then updated from the
        // server. Only the second call of each pair reports.
        DataLoader.updateTemplatesDb(true, null)
        DataLoader.updateTemplatesDb(false, t)
        DataLoader.updatePreparedDb(true, null)
        DataLoader.updatePreparedDb(false, p)
        DataLoader.updateStickerDb(true, null)
        DataLoader.updateStickerDb(false, s)
        assertSucceededOnce(t, p, s)

        Realm.getDefaultInstance().use { realm ->
            val packs = realm.where(PackTemplate::class.java).findAll()
            // The server's version adds tpl_space to the two bundled packs.
            assertEquals(listOf("tpl_faces", "tpl_party", "tpl_space"), packs.map { it.id }.sorted())
            val faces = packs.first { it.id == "tpl_faces" }
            assertEquals("Funny Faces 2", faces.title)
            // A pack that was replaced by the server's version is no longer local.
            assertFalse(faces.isLocal)
            assertEquals(3, faces.stickers.size)
            // The stored DbInfo checksum equals the text of the server's b.md5, which is how the
            // newer version is recorded.
            assertEquals(File(served, "templatePacks/b.md5").readText(), realm.where(DbInfo::class.java).findFirst()!!.checksum)
            // The sticker image packs' checksum is kept as a PathInfo row in the default store,
            // keyed by the b.md5 path.
            assertEquals(File(served, "stickerImagePacks/b.md5").readText(),
                realm.where(PathInfo::class.java).equalTo("path", "stickerImagePacks/b.md5").findFirst()!!.checksum)
        }
        Realm.getInstance(BsApplication.configPrepared).use { realm ->
            val free = realm.where(PackPrepared::class.java).equalTo("id", "prep_static_free").findFirst()!!
            assertEquals("Static Free 2", free.getLocalizedTitle("EN"))
            assertEquals(4, free.stickers.size)
            assertEquals(File(served, "preparedPacks/b.md5").readText(), realm.where(DbInfo::class.java).findFirst()!!.checksum)
        }
        Realm.getInstance(BsApplication.configStickers).use { realm ->
            val packs = realm.where(StickerImagePack::class.java).findAll().sortedBy { it.priority }
            assertEquals(listOf("shapes", "moving", "browns"), packs.map { it.readableID })
            // The two bundled packs stay local; browns exists only on the server.
            assertEquals(listOf(true, true, false), packs.map { it.isLocal })
            assertTrue(packs[0].localizedTitleData.contains("Shapes 2"))
        }

        // Files of what is new come from the server when asked for.
        LoaderTemplateContent.addTask("tpl_faces/03")
        LoaderPreparedContent.addPackLoadingTask("prep_static_free")
        val coverPath = "stickerImagePacks/7B1E2C3D-4A5B-4C6D-8E9F-0A1B2C3D4E5F/cover.png"
        // The listener's callbacks are not needed; the file's state is polled below instead.
        LoaderPreparedContent.addFileLoadingTask(coverPath, "browns-cover-1", object : LoaderPreparedContent.OnFileStateListener {
            override fun onFileState(path: String, state: State) {}
        })
        CoverLoader.loadFile("tpl_party", "cover.gif", null, 0, "tpl_party-1")
        waitUntil("the downloads") {
            LoaderTemplateContent.getState("tpl_faces/03") in arrayOf(State.FINISHED, State.ERROR) &&
                LoaderPreparedContent.getPackState("prep_static_free") in arrayOf(State.FINISHED, State.ERROR) &&
                LoaderPreparedContent.getFileState(coverPath) in arrayOf(State.FINISHED, State.ERROR) &&
                CoverLoader.tasks.isEmpty()
        }
        assertEquals(State.FINISHED, LoaderTemplateContent.getState("tpl_faces/03"))
        assertEquals(State.FINISHED, LoaderPreparedContent.getPackState("prep_static_free"))
        assertEquals(State.FINISHED, LoaderPreparedContent.getFileState(coverPath))
        assertArrayEquals(File(served, "templatePacks/tpl_faces/03/foreground.png").readBytes(), cached("tpl_faces/03/foreground.png").readBytes())
        assertTrue(cached("tpl_faces/03/cover.png_tpl_faces-03-1").isFile)
        assertArrayEquals(File(served, "preparedPacks/prep_static_free/04/04.png").readBytes(), cached("preparedPacks/prep_static_free/04/04.png").readBytes())
        assertTrue(cached(coverPath).isFile)
        assertTrue(cached("tpl_party/cover.gif").isFile)
    }

    @Test
    fun failedDownloadEndsInTheCallbacksErrorPath() {
        // The server answers the checksums but has lost the databases.
        val root = File(BsApplication.context().cacheDir, "brokenServer")
        // Each folder gets a b.md5 whose text differs from any stored checksum, so every loader
        // asks for a database that the server does not have.
        for (dir in listOf("templatePacks", "preparedPacks", "stickerImagePacks")) {
            File(root, dir).mkdirs()
            File(root, "$dir/b.md5").writeText("a newer checksum")
        }
        serve(root)
        val t = Recorder(); val p = Recorder(); val s = Recorder()
        DataLoader.updateTemplatesDb(false, t)
        DataLoader.updatePreparedDb(false, p)
        DataLoader.updateStickerDb(false, s)
        waitUntil("the loads") { t.done && p.done && s.done }
        drain()
        for (c in listOf(t, p, s)) {
            assertEquals(0, c.successes)
            // Exactly one error per loader, with clearDb false, and no success at all.
            assertEquals(listOf(false), c.errors)
        }
    }
}
