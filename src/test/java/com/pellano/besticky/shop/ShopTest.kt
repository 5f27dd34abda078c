/*
 * Drives the shop screens under Robolectric from each way the app reaches them: the splash's tour
 * and launch entries, the export of a user pack or a paid prepared pack, the gift offered on
 * closing, and the follow dialogs. Every activity is opened through open, which records its
 * controller for tearDown and idles the main looper so posted work runs. Store answers come only
 * from store, sku and result, which fill BillingManager's private details map by reflection and
 * call its listener methods as Play would. BillingManager and remote config are process-wide, so
 * tearDown resets billing and a test sets config before opening the shop it affects.
 */
package com.pellano.besticky.shop

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.pellano.besticky.BsApplication
import com.pellano.besticky.R
import com.pellano.besticky.allowDialogs
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.billing.SkuFullDetails
import com.pellano.besticky.database.data.PackPrepared
import com.pellano.besticky.database.data.PathInfo
import com.pellano.besticky.database.data.StickerPrepared
import com.pellano.besticky.emptyStores
import com.pellano.besticky.forgetPremium
import com.pellano.besticky.export.Export
import com.pellano.besticky.remote_config.RCDefaults
import com.pellano.besticky.startContentServer
import com.pellano.besticky.ui.SplashActivity
import com.pellano.besticky.ui.dialogs.ExportPackFragment
import com.pellano.besticky.ui.dialogs.MessageFragment
import com.pellano.besticky.ui.screen_main.MainActivity
import com.pellano.besticky.ui.shop.InstagramDialogActivity
import com.pellano.besticky.ui.shop.ShopActivity
import com.pellano.besticky.ui.shop.ShopGiftDialogActivity
import com.pellano.besticky.ui.shop.TikTokDialogActivity
import com.pellano.besticky.ui.shop.WTFragment
import com.pellano.besticky.utilities.GdprUtilities
import com.pellano.besticky.utilities.PrefUtils
import com.pellano.besticky.utilities.createPack
import com.pellano.besticky.utilities.createStickerInPack
import com.pellano.besticky.waitUntil
import io.realm.Realm
import org.junit.After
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
import org.robolectric.util.ReflectionHelpers
import stubs.content.ContentServer
import java.io.File
import java.io.FileOutputStream

/**
 * The shop from each of its entries. Billing is the real Play client, which reaches no store here:
 * it reports BILLING_UNAVAILABLE, so no row gets a price and no purchase can start. Prices and a
 * purchase come only from these tests, handed to BillingManager as Play would hand them.
 */
@RunWith(RobolectricTestRunner::class)
class ShopTest {
    /**
     * Read on each access rather than kept, so it is always the application Robolectric made for
     * the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every activity opened through open, in opening order. tearDown walks it backwards so a later
     * screen goes down before the one that started it, and aPurchaseFromTheStore relies on the
     * first entry being the MainActivity that paidPackShop opened.
     */
    private val controllers = ArrayList<ActivityController<out Activity>>()
    /**
     * Set only by splashThenShop; tearDown skips it when it stays null.
     */
    private var server: ContentServer? = null
    /**
     * The placeholder a plan row shows until its price arrives. With no store answer every row
     * keeps it, so expected row lists are built from it.
     */
    private val loading get() = app.getString(R.string.ss_loading)

    @Before
    fun setUp() {
        emptyStores()
        allowDialogs()
        // The fifth shop scrolls its feature strip for hours; with animations off (as for UI tests
        // on a device) the host doesn't play all of it at once.
        ReflectionHelpers.callStaticMethod<Any>(ValueAnimator::class.java, "setDurationScale",
            ReflectionHelpers.ClassParameter.from(Float::class.javaPrimitiveType, 0f))
    }

    @After
    fun tearDown() {
        // Each activity goes through pause, stop and destroy, so none of one test's screens keeps
        // running into the next.
        controllers.reversed().forEach { it.pause().stop().destroy() }
        server?.stop()
        // BillingManager outlives the test: back to no store, no details, the unpaid saved state.
        skuDetails().clear()
        forgetPremium()
        BillingManager.onBillingServiceDisconnected()
        // Runs now whatever the disconnect and the destroyed screens posted to the main looper,
        // rather than letting it leak into the next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tourOnAFirstStartGoesOnToTheShop() {
        // Consent is saved so the splash skips the consent dialog; the tour flag is left unset, so
        // the splash takes the tour entry.
        GdprUtilities.saveGDPRConfirming(app)
        val shop = splashThenShop()
        assertEquals("android_ss_wt", shop.intent.getStringExtra("type"))
        val pager = shop.findViewById<ViewPager>(R.id.view_pager)
        // The tour's two pages each have a continue button. Before each tap the pager must sit on
        // the page being tapped, 0 then 1, and the two taps leave it on item 2.
        for (page in 0..1) {
            assertEquals(page, pager.currentItem)
            // The page's fragment is picked by its position argument, so the right continue button
            // is tapped whatever order the fragment manager lists the pages in.
            shop.supportFragmentManager.fragments.filterIsInstance<WTFragment>()
                .first { it.requireArguments().getInt("position") == page }
                .requireView().findViewById<View>(R.id.button_continue).performClick()
            idle()
        }
        // Item 2 is where the pager ends after both taps, and reaching it clears the
        // need-to-show-tour flag.
        assertEquals(2, pager.currentItem)
        assertFalse(PrefUtils.isNeedShowWT(app))
        // Two plan rows, each still on the loading text because no price ever comes.
        assertEquals(listOf(loading, loading), rows(shop))
    }

    @Test
    fun launchShopOnALaterStartShowsRowsWithoutPricesAndTheStoreError() {
        GdprUtilities.saveGDPRConfirming(app)
        // With consent and the tour both done, the splash takes the launch entry instead of the
        // tour.
        PrefUtils.setWTShown(app)
        val shop = splashThenShop()
        assertEquals("ss_launch_app", shop.intent.getStringExtra("type"))
        assertEquals(listOf(loading, loading), rows(shop))
        // With no store, the shop reports the failure in a message dialog whose title is the Oops
        // text.
        assertEquals(app.getString(R.string.Oops), waitForMessage(shop))
        assertFalse(BillingManager.isPremium)
    }

    @Test
    fun userPackExportOpensTheShopInTheVariantTheConfigChooses() {
        val packId = createPack("Mine", "Me")
        // createStickerInPack saves from these temporary PNG and WebP files, so both are written
        // before it runs.
        write(File(app.filesDir, "sticker_tmp.png"), Bitmap.CompressFormat.PNG)
        write(File(app.filesDir, "sticker_tmp.webp"), Bitmap.CompressFormat.WEBP_LOSSLESS)
        createStickerInPack(packId, "\uD83D\uDE00", null, null)
        // Started with a pack id, MainActivity opens that user pack's screen, which exportFrom
        // then reads through screen(main).
        val main = open(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("sticker_pack_id", packId))
        exportFrom(screen(main), R.id.button_export_gallery)
        // For an unpaid user the export leads to the shop; startedShop keeps the last shop intent
        // and drops every other started intent.
        val intent = startedShop()!!
        assertEquals("ss_export", intent.getStringExtra("type"))
        // Three quoted product ids joined by commas, ready to sit inside the JSON array of the
        // config below.
        val ids = (1..3).joinToString(",") { "\"com.besticky.internal.p$it\"" }
        // Each shop variant with the number of plan-row texts it shows for three products: none
        // for first, three for fourth and two for the rest.
        for ((type, count) in listOf("first" to 0, "second" to 2, "third" to 2, "fourth" to 3, "fifth" to 2)) {
            // The same intent is reopened under each config, so only the variant type changes
            // between rounds.
            remoteConfig("ss_export" to """{"type":"$type","availableProductIDs":[$ids],"screenSettings":{"selectedProductIndex":0}}""")
            val shop = open(ShopActivity::class.java, intent)
            // The variant name is the assertion message, so a failure says which variant it was.
            assertEquals(type, List(count) { loading }, rows(shop))
            // Each variant's terms and privacy buttons start a view of their page; reading
            // nextStartedActivity also takes those intents off the queue before the next round.
            shop.findViewById<View>(R.id.button_tou).performClick()
            assertEquals("https://shop-vendor.example/app/android/terms", shadowOf(app).nextStartedActivity.dataString)
            shop.findViewById<View>(R.id.button_pp).performClick()
            assertEquals("https://shop-vendor.example/app/android/privacy", shadowOf(app).nextStartedActivity.dataString)
        }
        // The super sale turns every shop but the tour's into the video offer.
        remoteConfig("super_sale" to """{"enable":true}""")
        val sale = open(ShopActivity::class.java, intent)
        // The sale screen's offer text stays on the loading text with no price, while its discount
        // button is already visible.
        assertEquals(loading, sale.findViewById<TextView>(R.id.textEnjoy).text.toString())
        assertTrue(sale.findViewById<View>(R.id.getDiscount).isShown)
    }

    @Test
    fun buyInAPaidPacksShopWithNoStoreShowsTheErrorAndTheUserStaysUnpaid() {
        // paidPackShop exports a paid prepared pack from MainActivity and opens the shop that
        // export starts.
        val shop = paidPackShop()
        assertEquals(app.getString(R.string.Oops), waitForMessage(shop))
        // Continue tries a purchase with no store and brings up the generic error in place of the
        // Oops message; tapForNewMessage first waits out the one-second tap guard.
        assertEquals(app.getString(R.string.dialog_message_error), tapForNewMessage(shop, R.id.button_continue))
        // The failed purchase leaves the shop open.
        assertFalse(shop.isFinishing)
        assertFalse(BillingManager.isPremium)
    }

    @Test
    fun pricesFromTheStoreFillTheRowsTheTrialAndTheSuperSale() {
        // Four subscriptions. Prices come as text and in micros, so $9.99 is 9_990_000; periods
        // and trials are duration strings such as P1M or P3D, and an empty trial means none.
        store(sku(MONTH, "$9.99", 9_990_000, "P1M", ""), sku(WEEK, "$4.99", 4_990_000, "P1W", "P3D"),
            sku(SALE, "$7.99", 7_990_000, "P1Y", "P14D"), sku(SALE_YEAR, "$36.99", 36_990_000, "P1Y", ""))
        // The internal shop type, opened after the store answered, lists the month and week plans.
        val shop = open(ShopActivity::class.java, ShopActivity.createIntent(app, "android_ss_internal", "info"))
        // Polls until no row shows the loading text, that is, until every row has its price.
        waitUntil("the prices") { loading !in rows(shop) }
        // Row texts in view order: the month plan's weekly rate, the total label with the monthly
        // price, then the week plan's price and its three-day trial from P3D.
        assertEquals(listOf("1 month: $2.33/wk", app.getString(R.string.shop_total), "$9.99", "$4.99/wk", "3 days free"), rows(shop))
        // With the week plan's trial among the plans, the continue button carries the free-trial
        // wording.
        assertEquals(app.getString(R.string.agree_and_free_trial), shop.findViewById<TextView>(R.id.button_continue).text.toString())

        // The sale's main product is the yearly plan with the P14D trial; its secondary product is
        // the full yearly price.
        remoteConfig("super_sale" to """{"enable":true,"productId":"$SALE","secondaryProductId":"$SALE_YEAR"}""")
        val sale = open(ShopActivity::class.java, ShopActivity.createIntent(app, "ss_launch_app", "launch"))
        waitUntil("the sale price") { sale.findViewById<TextView>(R.id.goldPrice).text.toString() == "$7.99" }
        // The offer text takes 14 from P14D, the sale price and the per-year label.
        assertEquals(app.getString(R.string.enjoy_days_for_free, 14, "$7.99", app.getString(R.string.ss_per_year)),
            sale.findViewById<TextView>(R.id.textEnjoy).text.toString())
        // The secondary price comes back as a Spanned; it must carry exactly one strikethrough
        // span, the full price crossed out beside the sale.
        val year = sale.findViewById<TextView>(R.id.yearPrice).text as Spanned
        assertEquals("$36.99/" + app.getString(R.string.ss_per_year), year.toString())
        assertEquals(1, year.getSpans(0, year.length, StrikethroughSpan::class.java).size)
    }

    @Test
    fun closingAShopWithAGiftProductOffersTheGiftWhichCantBeBoughtWithNoStore() {
        // A fifth-variant config with two products and a gift product id; selectedProductIndex 1
        // points at WEEK, the second id in the list.
        remoteConfig("ss_export" to """{"type":"fifth","availableProductIDs":["$MONTH","$WEEK"],"screenSettings":{"selectedProductIndex":1},"addProductID":"com.besticky.gift"}""")
        val shop = open(ShopActivity::class.java, ShopActivity.createIntent(app, "ss_export", "pack"))
        // Closing a shop whose config names a gift product finishes it and starts the gift dialog.
        shop.findViewById<View>(R.id.button_close).performClick()
        assertTrue(shop.isFinishing)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ShopGiftDialogActivity::class.java.name, intent.component!!.className)
        val gift = open(ShopGiftDialogActivity::class.java, intent)
        // The gift's amount stays on the loading text because its price never comes.
        assertEquals(loading, gift.findViewById<TextView>(R.id.text_amount).text.toString())
        // The store error appears first; only its arrival matters here, not its title.
        waitForMessage(gift)
        // Tapping open tries to buy the gift and replaces the first message with the generic
        // error.
        assertEquals(app.getString(R.string.dialog_message_error), tapForNewMessage(gift, R.id.button_open))
        assertFalse(BillingManager.isPremium)
    }

    @Test
    fun followingOnTikTokOrInstagramUnlocksTheirPacksButNotPremium() {
        val main = open(MainActivity::class.java, Intent(app, MainActivity::class.java))
        val pack = openPack(main, paidPack(tikTok = true))
        // Each round switches on one unlock key in the config and expects the export to open that
        // key's follow dialog instead of the shop.
        for ((key, dialog) in listOf("tik_tok" to TikTokDialogActivity::class.java, "instagram" to InstagramDialogActivity::class.java)) {
            PrefUtils.setUnlockContent(app, "tik_tok", false)
            remoteConfig("unlock_content" to """{"$key":true}""")
            exportFrom(pack, R.id.button_export_gallery)
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(dialog.name, intent.component!!.className)
            // Built by hand rather than through open so the controller can drive the trip away and
            // back; it is still added to controllers so tearDown destroys it.
            val controller = Robolectric.buildActivity(dialog, intent).setup().also { controllers += it }
            controller.get().findViewById<View>(R.id.button_follow).performClick()
            // The follow button starts an intent aimed at the followed app's package.
            assertEquals(if (key == "tik_tok") "com.zhiliaoapp.musically" else "com.instagram.android", shadowOf(app).nextStartedActivity.`package`)
            // Back from the app followed in, the dialog thanks and gives the gift.
            controller.pause().stop().restart().start().resume()
            // The pause, stop, restart, start and resume above stand for the user coming back from
            // the other app, which brings up the thanks panel.
            assertTrue(controller.get().findViewById<View>(R.id.thanks_container).isShown)
            controller.get().findViewById<View>(R.id.button_get_gift).performClick()
            assertTrue(controller.get().isFinishing)
            // The unlock is stored per key, so hasNoContent turns false for this key while premium
            // stays off.
            assertFalse(PrefUtils.hasNoContent(app, key))
            assertFalse(BillingManager.isPremium)
            // Now the pack exports without the shop.
            exportsWithoutShop(pack)
        }
    }

    @Test
    fun aPurchaseFromTheStoreClosesTheShopAndLetsThePaidPackExport() {
        val shop = paidPackShop()
        // Details for the product about to be bought, in place before the purchase arrives.
        store(sku(WEEK, "$4.99", 4_990_000, "P1W", "P3D"))
        // A purchase in the JSON shape Play sends, with purchaseState 0, already acknowledged, and
        // an empty signature.
        val purchase = Purchase("""{"orderId":"GPA.1","productId":"$WEEK","purchaseTime":${System.currentTimeMillis()},"purchaseState":0,"purchaseToken":"t","acknowledged":true}""", "")
        // Delivered through the same listener Play calls, with an OK result.
        BillingManager.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase))
        idle()
        assertTrue(BillingManager.isPremium)
        assertTrue(shop.isFinishing)
        // The first recorded controller is the MainActivity that paidPackShop opened, which still
        // shows the paid pack.
        val main = controllers.first().get() as MainActivity
        exportsWithoutShop(screen(main))
    }

    // --- entries

    private fun splashThenShop(): ShopActivity {
        // The splash loads content from this local server, which tearDown stops.
        server = startContentServer()
        // The launcher intent from the package manager, so the start goes through the manifest's
        // launcher entry.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        open(SplashActivity::class.java, launcher)
        var shop: Intent? = null
        // The splash starts the shop asynchronously, so the started-activity queue is polled; each
        // startedShop call drains it and keeps the last shop intent.
        waitUntil("the shop to be started") {
            shop = startedShop()
            shop != null
        }
        // Robolectric only records started intents, so the shop intent is replayed into a fresh
        // ShopActivity.
        return open(ShopActivity::class.java, shop!!)
    }

    private fun paidPackShop(): ShopActivity {
        val main = open(MainActivity::class.java, Intent(app, MainActivity::class.java))
        // A paid prepared pack exported to the gallery by an unpaid user leads to the shop.
        exportFrom(openPack(main, paidPack()), R.id.button_export_gallery)
        val intent = startedShop()!!
        assertEquals("ss_export", intent.getStringExtra("type"))
        return open(ShopActivity::class.java, intent)
    }

    /**
     * setup() takes the activity through create, start and resume to visible; the idle then runs
     * what it posted while opening.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).setup().also { controllers += it; idle() }.get()

    private fun openPack(main: MainActivity, packId: String): Fragment {
        // Navigates straight to the prepared pack's sticker screen, passing the pack id as its
        // argument.
        Navigation.findNavController(main, R.id.fragment_container).navigate(R.id.prepared_stickers_fragment, bundleOf("pack_id" to packId))
        idle()
        val screen = screen(main)
        // The export button becomes enabled once the pack's files are ready, so that is the signal
        // to wait on.
        waitUntil("the pack's files") { screen.requireView().findViewById<View>(R.id.button_export_pack).isEnabled }
        return screen
    }

    /**
     * The nav host's current screen: the primary navigation fragment in the host's child fragment
     * manager.
     */
    private fun screen(main: MainActivity): Fragment =
        main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.childFragmentManager.primaryNavigationFragment!!

    private fun exportFrom(screen: Fragment, target: Int) {
        allowDialogs()
        // Opens the export dialog; the idle that follows lets it attach before it is looked up.
        screen.requireView().findViewById<View>(R.id.button_export_pack).performClick()
        idle()
        (screen.childFragmentManager.findFragmentByTag(ExportPackFragment.EXPORT_PACK_DIALOG_FRAGMENT) as ExportPackFragment)
            .requireView().findViewById<View>(target).performClick()
        idle()
        // Waiting on an empty task submitted to Export's executor lets the export's background
        // work get ahead before the last idle hands its results to the main thread.
        Export.getInstance().executor.submit {}.get()
        idle()
    }

    /** The pack's stickers go to the gallery (a row for the credit and one for its sticker) and nothing else opens. */
    private fun exportsWithoutShop(pack: Fragment) {
        // The gallery inserts counted so far, so only this export's inserts are compared.
        val rows = shadowOf(app.contentResolver).insertStatements.size
        exportFrom(pack, R.id.button_export_gallery)
        // Null means the export started no activity at all, the shop included.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(rows + 2, shadowOf(app.contentResolver).insertStatements.size)
    }

    /** The shop intent the app started last, if any; the other started intents are dropped. */
    private fun startedShop(): Intent? {
        var shop: Intent? = null
        while (true) {
            // Every started intent is taken off the queue; the loop ends at the first null and
            // returns the last shop intent seen, or null when there was none.
            val next = shadowOf(app).nextStartedActivity ?: return shop
            if (next.component?.className == ShopActivity::class.java.name) shop = next
        }
    }

    /** A loaded paid prepared pack of one sticker, its file in the cache as the loader keeps it. */
    private fun paidPack(tikTok: Boolean = false): String {
        val id = "GOLD-PACK"
        // The pack and its sticker go to the prepared-packs Realm; the file's record goes to the
        // default Realm below.
        Realm.getInstance(BsApplication.configPrepared).use { realm ->
            realm.beginTransaction()
            val pack = realm.createObject(PackPrepared::class.java, id)
            pack.readableId = "gold"
            pack.exportTitle = "gold"
            pack.localizedTitlesData = "{\"DEFAULT\":\"Gold\"}"
            pack.isPaid = true
            pack.isTikTok = tikTok
            // The sticker id is the pack id and sticker name joined by a slash, the same segments
            // the cached file's path uses.
            val sticker = realm.createObject(StickerPrepared::class.java, "$id/s1")
            sticker.image = "image.png"
            sticker.imageChecksum = "c1"
            sticker.emoji = "\uD83D\uDC51"
            pack.stickers.add(sticker)
            realm.commitTransaction()
        }
        // Written where the loader keeps prepared images, preparedPacks/<pack>/<sticker>/<image>,
        // with parent folders made first.
        write(File(app.cacheDir, "preparedPacks/$id/s1/image.png").apply { parentFile!!.mkdirs() }, Bitmap.CompressFormat.PNG)
        Realm.getDefaultInstance().use { realm ->
            realm.beginTransaction()
            // A PathInfo keyed by the same relative path, with checksum c1 equal to the sticker's
            // imageChecksum.
            realm.createObject(PathInfo::class.java, "preparedPacks/$id/s1/image.png").checksum = "c1"
            realm.commitTransaction()
        }
        return id
    }

    /**
     * A 512 by 512 solid yellow image compressed at quality 100 in the given format; use closes
     * the stream.
     */
    private fun write(file: File, format: Bitmap.CompressFormat) = FileOutputStream(file).use {
        Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).apply { Canvas(this).drawColor(Color.YELLOW) }.compress(format, 100, it)
    }

    // --- what the screens show

    /** The texts of the shop's plan rows. */
    private fun rows(shop: Activity): List<String> {
        // Idles first so a posted adapter update is in the views before they are read.
        idle()
        // A variant with no plan list reads as having no rows.
        val list = shop.findViewById<RecyclerView>(R.id.recycler_view) ?: return emptyList()
        // Flattens the visible non-empty texts of every row in view order, so one row can give
        // several entries, as the price test's five-entry list shows.
        return (0 until list.childCount).flatMap { texts(list.getChildAt(it)) }
    }

    /**
     * Hidden views and everything under them are skipped and empty texts are dropped, so only what
     * a user would read is compared.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the view once the dialogs' one-second guard has passed; the message it brings up replaces the one shown. */
    private fun tapForNewMessage(activity: FragmentActivity, id: Int): String {
        // The message on screen now, kept so the wait below can tell a replacement from this same
        // instance.
        val shown = activity.supportFragmentManager.findFragmentByTag(MessageFragment.SAVE_END_DIALOG_FRAGMENT)
        // Moves the main looper's clock on by 1.1 seconds, past the one-second tap guard.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100))
        activity.findViewById<View>(id).performClick()
        // Compared by identity, so a new dialog under the same tag counts while the old one does
        // not.
        waitUntil("a new message") { activity.supportFragmentManager.findFragmentByTag(MessageFragment.SAVE_END_DIALOG_FRAGMENT).let { it != null && it !== shown } }
        // The message text is read from the dialog's arguments rather than its views.
        return activity.supportFragmentManager.findFragmentByTag(MessageFragment.SAVE_END_DIALOG_FRAGMENT)!!.requireArguments().getString(MessageFragment.MESSAGE)!!
    }

    private fun waitForMessage(screen: Any, key: String = MessageFragment.TITLE): String {
        // An activity searches its own fragment manager; any other screen is cast to Fragment and
        // its child manager is searched.
        val fm = if (screen is FragmentActivity) screen.supportFragmentManager else (screen as Fragment).childFragmentManager
        waitUntil("a message") { fm.findFragmentByTag(MessageFragment.SAVE_END_DIALOG_FRAGMENT) != null }
        // key picks which argument is read, the title by default.
        return fm.findFragmentByTag(MessageFragment.SAVE_END_DIALOG_FRAGMENT)!!.requireArguments().getString(key)!!
    }

    // --- what the tests alone hand to billing, as Play would

    private fun remoteConfig(vararg values: Pair<String, String>) {
        // The app defaults plus these pairs, with a later pair winning on the same key, become the
        // config's defaults; with nothing fetched, these are the values the config returns.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(RCDefaults.defaults + values)
    }

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    /**
     * A SkuDetails built from JSON in the shape Play sends: a subscription with its USD price as
     * text and as micros (price × 1,000,000), its period and its trial.
     */
    private fun sku(id: String, price: String, micros: Long, period: String, trial: String) = SkuDetails(
        """{"productId":"$id","type":"subs","price":"$price","price_amount_micros":$micros,"price_currency_code":"USD","subscriptionPeriod":"$period","freeTrialPeriod":"$trial"}""")

    @Suppress("UNCHECKED_CAST")
    private fun skuDetails() = BillingManager::class.java.getDeclaredField("skuDetails")
        .apply { isAccessible = true }.get(null) as MutableMap<String, SkuFullDetails>

    /** Play connected and answered these details. */
    private fun store(vararg details: SkuDetails) {
        // Each entry is keyed by the product id from its details.
        details.forEach { skuDetails()[it.sku] = SkuFullDetails(it) }
        // Setup is reported OK only after the map is filled, so whatever BillingManager does on
        // connecting already finds these details.
        BillingManager.onBillingSetupFinished(result(BillingResponseCode.OK))
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        const val MONTH = "com.besticky.internal.1month0trial.9.99"
        const val WEEK = "com.besticky.internal.1week3trial.4.99"
        const val SALE = "com.besticky.wt.1year0trial.7.99"
        const val SALE_YEAR = "com.besticky.wt.1year3trial.36.99"
    }
}
