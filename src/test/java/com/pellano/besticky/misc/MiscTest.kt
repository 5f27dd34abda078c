/*
 * Robolectric tests that drive the main screen and a few side screens and check what each one
 * starts: the reminder alarms and their notification, the messaging service passing a token to
 * AppsFlyer, the Giphy picker's GIF, the Info dialog's rows, the promo-code dialogs and the
 * segmentation screen. Before each test, setUp empties the stores and allows dialogs; afterwards,
 * tearDown drops premium. Most steps click a view and then idle the main looper so posted work
 * finishes. Intents the app starts are read back one at a time from the shadow application's
 * started-activity queue.
 */
package com.pellano.besticky.misc

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.appsflyer.AppsFlyerLib
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.google.android.material.appbar.MaterialToolbar
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.giphy.sdk.ui.views.GiphyDialogFragment
import com.pellano.besticky.GiphyActivity
import com.pellano.besticky.R
import com.pellano.besticky.TestNetActivity
import com.pellano.besticky.allowDialogs
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.emptyStores
import com.pellano.besticky.forgetPremium
import com.pellano.besticky.notifications.PCMessagingService
import com.pellano.besticky.startContentServer
import com.pellano.besticky.startNext
import com.pellano.besticky.ui.SplashActivity
import com.pellano.besticky.ui.WebViewActivity
import com.pellano.besticky.ui.dialogs.INFO_DIALOG_FRAGMENT
import com.pellano.besticky.ui.screen_main.MainActivity
import com.pellano.besticky.ui.shop.ShopActivity
import com.pellano.besticky.utilities.PrefUtils
import com.pellano.besticky.waitUntil
import org.junit.After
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
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The reminders, push token, Giphy screen, Info links, promo-code offer and the segmentation test
 * screen, each from where the app starts it.
 */
@RunWith(RobolectricTestRunner::class)
class MiscTest {
    /**
     * A getter rather than a stored value, so each use reads the application Robolectric made for
     * the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test, so every test starts from empty stores with dialogs allowed.
     */
    @Before
    fun setUp() {
        emptyStores()
        allowDialogs()
    }

    @After
    fun tearDown() {
        // A purchase made here must not leave later tests paid.
        forgetPremium()
    }

    /**
     * Runs every task queued on the main looper, so the work a click posts, fragment transactions
     * and dialogs finish before the next assertion reads the views.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds MainActivity through create, start and resume with setup, then idles so work it
     * posted while starting has run; each call makes a new activity.
     */
    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /**
     * Sets gift_promocode by rewriting the remote-config defaults: it copies every current value
     * as a string and adds the key as a JSON object holding the flag, so on = true gives
     * {"gift_promocode":true}. The tests call it before building the main screen that should read
     * it.
     */
    private fun setGiftPromocode(on: Boolean) {
        val rc = FirebaseRemoteConfig.getInstance()
        rc.setDefaultsAsync(rc.all.mapValues { it.value.asString() as Any } + ("gift_promocode" to "{\"gift_promocode\":$on}"))
    }

    @Test
    fun mainScreenSchedulesRemindersWhoseNotificationOpensTheSplash() {
        // Taken before the screen schedules its alarms, so each trigger time is measured from a
        // moment no later than scheduling.
        val start = System.currentTimeMillis()
        main()
        val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarms = alarmManager.scheduledAlarms.sortedBy { it.triggerAtTime }
        // The minute is added before truncating to whole days, so a trigger a little under a day
        // count still rounds to it: 3 days minus 30 s becomes 3 days plus 30 s and floors to 3.
        // Sorted by time, the two alarms must come out 3 and 7.
        assertEquals(listOf(3L, 7L), alarms.map { TimeUnit.MILLISECONDS.toDays(it.triggerAtTime - start + 60_000) })
        // Fires the earlier alarm by hand; the notification it leads to is posted only once the
        // looper runs.
        alarmManager.fireAlarm(alarms[0])
        idle()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(754363490 + 3)
        // android.title is the extras key under which a notification keeps its title.
        assertEquals(app.getString(R.string.notification_3d_title), notification.extras.getString("android.title"))
        // Sending the content intent does what a tap on the notification does.
        notification.contentIntent.send()
        idle()
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun newPushTokenReachesAppsFlyerThroughTheMessagingService() {
        // On its first token the Firebase client starts the app's MESSAGING_EVENT service.
        val event = shadowOf(app).nextStartedService
        // resolveService maps the queued intent to the component that handles it, so this checks
        // that the manifest routes the event to PCMessagingService.
        assertEquals(PCMessagingService::class.java.name,
            app.packageManager.resolveService(event, 0)!!.serviceInfo.name)
        // Reads AppsFlyer's private uninstallToken field by reflection and clears it, so any value
        // found afterwards can only come from the service run below.
        val uninstallToken = AppsFlyerLib::class.java.getDeclaredField("uninstallToken").apply { isAccessible = true }
        uninstallToken.set(AppsFlyerLib.getInstance(), null)
        // Creating the service and delivering the event intent through onStartCommand runs the
        // app's token handling.
        Robolectric.buildService(PCMessagingService::class.java, event).create().startCommand(0, 1)
        // Task.getResult throws if the task has not finished, so this also requires the token task
        // to be complete by now.
        assertEquals(FirebaseMessaging.getInstance().token.result, uninstallToken.get(AppsFlyerLib.getInstance()))
    }

    @Test
    fun giphyScreenShowsTheChosenGif() {
        // The GIFs are fetched from the content server; the finally block stops it even when an
        // assertion fails, so the next test can start its own.
        val server = startContentServer()
        try {
            GiphyActivity.start(main())
            val giphy = startNext(GiphyActivity::class.java)
            giphy.findViewById<View>(R.id.button_show_giphy).performClick()
            idle()
            // The picker is a DialogFragment tagged giphy_dialog; clickOnItem(1) picks the second
            // entry, matched below against GIF_PATHS[1].
            val picker = giphy.supportFragmentManager.findFragmentByTag("giphy_dialog") as DialogFragment
            shadowOf(picker.dialog as AlertDialog).clickOnItem(1)
            val imageView = giphy.findViewById<ImageView>(R.id.image_view)
            // Glide loads off the main thread, so the test polls until the ImageView holds a
            // GifDrawable instead of idling once.
            waitUntil("the chosen GIF") { imageView.drawable is GifDrawable }
            // duplicate() has its own position, so rewinding and reading it leaves the drawable's
            // buffer untouched; the bytes must equal the served file exactly.
            val shown = (imageView.drawable as GifDrawable).buffer.duplicate().apply { rewind() }
            val chosen = File("stubs/content", GiphyDialogFragment.GIF_PATHS[1]).readBytes()
            assertArrayEquals(chosen, ByteArray(shown.remaining()).also { shown.get(it) })
        } finally {
            server.stop()
        }
    }

    @Test
    fun infoLinksStartRateShareMailWebPagesAndTheShopForAnUnpaidUser() {
        // The main screen hosts a container whose primary navigation fragment is the packs screen,
        // and the Info action sits on that fragment's toolbar.
        val packs = main().supportFragmentManager.findFragmentById(R.id.fragment_container)!!
            .childFragmentManager.primaryNavigationFragment!!
        packs.requireView().findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_info, 0)
        idle()
        val info = packs.childFragmentManager.findFragmentByTag(INFO_DIALOG_FRAGMENT)!!.requireView()
        val rows = info.findViewById<RecyclerView>(R.id.recycler_view)
        // Clicks the row at a position and returns the next activity intent it started; the row
        // must already be laid out, or the !! throws.
        fun clickRow(position: Int): Intent {
            rows.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            idle()
            return shadowOf(app).nextStartedActivity
        }
        // Row 0 rates the app through a market uri carrying the app's own package name.
        assertEquals(Uri.parse("market://details?id=" + app.packageName), clickRow(0).data)
        // The share and mail rows wrap their real intent in a chooser, so the inner intent is read
        // from EXTRA_INTENT.
        val share = clickRow(1).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("http://bit.ly/bestickyandroid"))
        val mail = clickRow(2).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Uri.parse("mailto:"), mail.data)
        assertArrayEquals(arrayOf("besticky@company.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        // Row 3 fires a view intent at its page directly; with activity checks off, Robolectric
        // records the intent without resolving it.
        assertEquals("https://company.example/besticky/android/terms", clickRow(3).data.toString())
        // With no browser the pages open in the app's own WebView.
        shadowOf(app).checkActivities(true)
        // With checkActivities on, an intent that no activity resolves throws
        // ActivityNotFoundException. The privacy row then opens WebViewActivity instead.
        rows.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        val page = startNext(WebViewActivity::class.java)
        // The WebView is read as the first child of the content frame, which is taken as the
        // activity's whole layout.
        val webView = page.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) as WebView }
        assertEquals("https://company.example/besticky/android/privacy", shadowOf(webView).lastLoadedUrl)
        // For an unpaid user, the premium block in the dialog leads to the shop.
        info.findViewById<View>(R.id.premium_container).performClick()
        assertEquals(ShopActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun promoOfferLeadsToTheCodeDialogAndCanBeTurnedOff() {
        // Turned on before main() so the screen reads the flag when it is built.
        setGiftPromocode(true)
        val main = main()
        val gift = main.findViewById<View>(R.id.promocode)
        assertEquals(View.VISIBLE, gift.visibility)
        gift.performClick()
        idle()
        val offer = main.supportFragmentManager.findFragmentByTag("promocode_dialog_fragment")!!.requireView()
        // Ticking dontShowOffer saves the opt-out and hides the gift on the current screen at
        // once, without rebuilding it.
        offer.findViewById<CheckBox>(R.id.dontShowOffer).performClick()
        assertTrue(PrefUtils.isPromoCodeDisable(app))
        assertEquals(View.GONE, gift.visibility)
        // Get code leads on to a second dialog whose link text holds the offer's links.
        offer.findViewById<View>(R.id.button_getcode).performClick()
        idle()
        val links = main.supportFragmentManager.findFragmentByTag("promocode_desc_dialog_fragment")!!
            .requireView().findViewById<TextView>(R.id.linkText)
        // The clickable spans come back in text order: the first opens the Instagram app by
        // package, the second a Facebook page.
        val spans = (links.text as Spanned).getSpans(0, links.length(), ClickableSpan::class.java)
        spans[0].onClick(links)
        assertEquals("com.instagram.android", shadowOf(app).nextStartedActivity.`package`)
        spans[1].onClick(links)
        assertEquals("https://www.facebook.com/SampleApp/", shadowOf(app).nextStartedActivity.dataString)
        // The user turned it off: a later main screen has no gift.
        assertEquals(View.GONE, main().findViewById<View>(R.id.promolayout).visibility)
    }

    @Test
    fun promoGiftHiddenWhileRemoteConfigIsOffAndForAPaidUser() {
        // With untouched defaults, the gift is hidden; the flag is then turned on, so only the
        // purchase can hide it on the second screen.
        assertEquals(View.GONE, main().findViewById<View>(R.id.promocode).visibility)
        setGiftPromocode(true)
        // Play reports a lifetime purchase.
        val purchase = Purchase("{\"productId\":\"com.besticky.in_app.test\",\"purchaseTime\":1,\"purchaseToken\":\"t\",\"acknowledged\":true}", "")
        // Calls the billing listener directly with an OK result, as Play would after a purchase;
        // Purchase parses the JSON, and the empty string is its signature.
        BillingManager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), mutableListOf(purchase))
        assertTrue(BillingManager.isPremium)
        assertEquals(View.GONE, main().findViewById<View>(R.id.promocode).visibility)
    }

    @Test
    fun segmentationTestScreenShowsThePickedPhotoAndItsMask() {
        // The image picker is behind the media permission, so the permission is granted before the
        // screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val screen = Robolectric.buildActivity(TestNetActivity::class.java).setup().get()
        // The fab starts a picker for a result, which the test answers itself below.
        screen.findViewById<View>(R.id.fab_image).performClick()
        // A 300 by 200 solid red PNG written to the cache is the photo the picker hands back.
        val photo = File(app.cacheDir, "photo.png")
        photo.outputStream().use {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The picker answers with a content: uri whose provider gives no file path.
        val picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A1")
        // The shadow content resolver serves the photo's bytes for that uri, so the app can read
        // it only through openInputStream.
        shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { photo.inputStream() }
        // Replays the pending startActivityForResult with RESULT_OK and the picked uri, as the
        // picker would.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        val mask = screen.findViewById<ImageView>(R.id.maskView)
        // The mask is produced by background work, so the test polls instead of idling once.
        waitUntil("the mask") { mask.drawable != null }
        val shown = (screen.findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap
        assertFalse("the photo shown is still drawable", shown.isRecycled)
        assertEquals(200, shown.width)
    }
}
