/*
 * Checks the app's start path under Robolectric: the manifest's launcher intent reaches
 * SplashActivity, which asks for consent on a first start, waits for its loads and then starts
 * MainActivity once. Later tests check MainActivity's tabs and a deep link that reopens a user
 * pack. setUp starts a local content server for the splash to load from, and tearDown stops
 * whichever server the test ended with.
 */
package com.pellano.besticky.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.navigation.Navigation
import com.pellano.besticky.BsApplication
import com.pellano.besticky.R
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.billing.BillingState
import com.pellano.besticky.billing.OnStateChangeListener
import com.pellano.besticky.database.data.stickerdb.StickerImagePack
import com.pellano.besticky.allowDialogs
import com.pellano.besticky.emptyStores
import com.pellano.besticky.startContentServer
import com.pellano.besticky.startNext
import com.pellano.besticky.ui.dialogs.GDPR_DIALOG_FRAGMENT
import com.pellano.besticky.ui.screen_main.MainActivity
import com.pellano.besticky.utilities.GdprUtilities
import com.pellano.besticky.utilities.PrefUtils
import com.pellano.besticky.utilities.Utilities
import com.pellano.besticky.utilities.createPack
import com.pellano.besticky.waitUntil
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.content.ContentServer
import java.io.File

/**
 * From the launcher through the splash to the main screen, as the manifest joins the app's classes.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * One test replaces this with a failing server, so tearDown always stops the current one.
     */
    private lateinit var server: ContentServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        emptyStores()
        allowDialogs()
        server = startContentServer()
    }

    @After
    fun tearDown() = server.stop()

    private fun launchSplash(): SplashActivity {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Confirms that the manifest's launcher entry is SplashActivity itself.
        assertEquals(SplashActivity::class.java.name, launcher.component!!.className)
        return Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
    }

    @Test
    fun launcherStartsSplashAfterApplicationRanWhole() {
        assertTrue(app is BsApplication)
        // The last statement of BsApplication.onCreate sizes the mask cache from the memory class.
        assertTrue((app as BsApplication).cacheMasks.maxSize() > 1)
        val splash = launchSplash()
        assertNotNull(splash.findViewById<ProgressBar>(R.id.progress_bar))
    }

    @Test
    fun firstStartAsksForConsentThenOpensMainOnce() {
        val splash = launchSplash()
        // The dialog is added asynchronously; a created view means it is on screen.
        waitUntil("the consent dialog") { splash.supportFragmentManager.findFragmentByTag(GDPR_DIALOG_FRAGMENT)?.view != null }
        val dialog = splash.supportFragmentManager.findFragmentByTag(GDPR_DIALOG_FRAGMENT)!!
        // Three seconds of looper time pass with the dialog open, and no screen may start while
        // consent is still pending.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        assertNull("no main screen before consent", shadowOf(app).peekNextStartedActivity())
        dialog.requireView().findViewById<View>(R.id.button_continue).performClick()
        // Continue saves consent, after which the splash starts MainActivity.
        startNext(MainActivity::class.java)
        assertFalse(GdprUtilities.isNeedShow(app))
        waitUntil("the splash to finish") { splash.isFinishing }
        // A late loader broadcast doesn't open the main screen again.
        splash.sendBroadcast(Intent("SUCCESS_NET_STICKER").setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        // Drains every later started intent; none of them may be MainActivity.
        var more = shadowOf(app).nextStartedActivity
        while (more != null) {
            assertFalse(more.component!!.className == MainActivity::class.java.name)
            more = shadowOf(app).nextStartedActivity
        }
    }

    @Test
    fun laterStartOpensMainWithoutConsentDialogAndUnpaidWhenBillingCantConnect() {
        GdprUtilities.saveGDPRConfirming(app)
        PrefUtils.setWTShown(app)
        // Starts as not initialised, so seeing STATE_ERROR afterwards shows the listener was
        // called.
        var billingState = BillingState.STATE_NOT_INITIALISED
        BillingManager.addStateListener(object : OnStateChangeListener {
            override fun onBillingStateChanged(state: Int) { billingState = state }
        })
        val splash = launchSplash()
        val main = startNext(MainActivity::class.java)
        assertNull(splash.supportFragmentManager.findFragmentByTag(GDPR_DIALOG_FRAGMENT))
        // The real billing client finds no store here, so setup ends in the error state and
        // premium stays off.
        assertEquals(BillingState.STATE_ERROR, billingState)
        assertFalse(BillingManager.isPremium)
        // A later start lands on the prepared packs list.
        assertEquals(R.id.prepared_packs_fragment, Navigation.findNavController(main, R.id.fragment_container).currentDestination!!.id)
    }

    @Test
    fun backDuringTheSplashOpensNoMainScreen() {
        GdprUtilities.saveGDPRConfirming(app)
        PrefUtils.setWTShown(app)
        val splash = launchSplash()
        // Back finishes the splash before its loads are done.
        splash.onBackPressedDispatcher.onBackPressed()
        assertTrue(splash.isFinishing)
        // All three loads are let finish, and three more seconds pass, yet the finishing splash
        // starts nothing.
        waitUntil("the loads") { splash.endInitTdb && splash.endInitPdb && splash.endInitStickerdb }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun firstStartWithTheContentServerFailingOpensMainWithTheBundledPacks() {
        GdprUtilities.saveGDPRConfirming(app)
        PrefUtils.setWTShown(app)
        server.stop()
        // A server rooted in an unused folder on a free port (0), so the app's content requests
        // fail; its URL becomes the app's content URL.
        server = ContentServer.start(File(app.cacheDir, "lost"), 0).also { Utilities.setUrl(it.baseUrl) }
        launchSplash()
        val main = startNext(MainActivity::class.java)
        val packs = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.childFragmentManager.primaryNavigationFragment!!
        // This switches the packs screen to its inner list of bundled packs.
        packs.requireView().findViewById<View>(R.id.button_static).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = packs.childFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The first holder exists only once the list is filled and laid out, so it is polled.
        waitUntil("the bundled packs") { list.findViewHolderForAdapterPosition(0) != null }
        assertEquals("Static Free", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.title_view).text.toString())
        // The sticker Realm is still filled with image packs although the server failed.
        assertFalse(Realm.getInstance(BsApplication.configStickers).use { it.where(StickerImagePack::class.java).findAll().isEmpty() })
    }

    @Test
    fun bottomBarSwitchesTabs() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = Navigation.findNavController(main, R.id.fragment_container)
        val bar = main.bottomBarView
        // Child 1 of the bottom bar is the user packs tab and child 0 the prepared packs tab.
        bar.getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.user_packs_fragment, nav.currentDestination!!.id)
        bar.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.prepared_packs_fragment, nav.currentDestination!!.id)
    }

    @Test
    fun telegramBotLinkStoresUserIdAndReopensTheUserPack() {
        val packId = createPack("Mine", "Me")
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("sticker_pack_id", packId)).setup()
        val main = controller.get()
        val nav = Navigation.findNavController(main, R.id.fragment_container)
        shadowOf(Looper.getMainLooper()).idle()
        // Started with a pack id, MainActivity opens that pack's sticker screen.
        assertEquals(R.id.user_stickers_fragment, nav.currentDestination!!.id)
        // The deep link reaches the running activity as a new intent; its last path segment,
        // 424242, is the user id that gets stored.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("besticky://telegram/424242")))
        // idleFor rather than idle, so work posted with a delay of up to 500 ms runs too.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        assertEquals("424242", PrefUtils.getTelegramUserID(app))
        // The sticker screen is opened again for the same pack, its arguments carrying the pack id
        // and the repeat-export flag.
        val args = nav.currentBackStackEntry!!.arguments!!
        assertEquals(packId, args.getString("pack_id"))
        assertTrue(args.getBoolean("repeat_export_telegram"))
    }
}
