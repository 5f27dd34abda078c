/*
 * Hosts the main screen, where the bottom bar switches the navigation host between prepared and
 * user packs, a floating menu starts a camera or gallery pick, and a promo-code button opens its
 * dialog. Launch and new intents both go through initData, which either stores a Telegram user id
 * and reopens the current user pack, or opens the pack named in the sticker_pack_id extra. onClick
 * seeds the shared openPhotoEvent that openImage completes and sends before opening
 * CreateStickerActivity.
 */
package com.pellano.besticky.ui.screen_main

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView

import androidx.activity.viewModels
import androidx.navigation.NavController
import androidx.navigation.Navigation

import com.pellano.besticky.R
import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.analytic.AnalyticHelper
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.notifications.AlarmNotificationManager
import com.pellano.besticky.remote_config.RConfigManager
import com.pellano.besticky.ui.dialogs.InfoFragment
import com.pellano.besticky.ui.dialogs.PromoCodeStickerDialogDescFragment
import com.pellano.besticky.ui.dialogs.PromoCodeStickerDialogFragment
import com.pellano.besticky.ui.screen_create_sticker.CreateStickerActivity
import com.pellano.besticky.ui.widgets.BottomBarView
import com.pellano.besticky.utilities.BaseSelectImageActivity
import com.pellano.besticky.utilities.PrefUtils
import com.getbase.floatingactionbutton.FloatingActionsMenu

class MainActivity : BaseSelectImageActivity(),
        View.OnClickListener, BottomBarView.OnSelectListener {

    /**
     * Readable outside, assignable only here; set in onCreate.
     */
    lateinit var bottomBarView: BottomBarView
        private set
    private lateinit var navController: NavController
    /**
     * Scoped to this activity; carries userPackId, telegramRequest and openPhotoEvent between
     * calls.
     */
    val mainModel: MainViewModel by viewModels()
    private lateinit var selectSourceMenu: FloatingActionsMenu
    lateinit var promocodeImage: ImageView
    /**
     * May stay uninitialized when the layout lacks the promo layout view, so every use checks
     * isInitialized.
     */
    lateinit var promocodeLayout: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        navController = Navigation.findNavController(this, R.id.fragment_container);
        bottomBarView = findViewById(R.id.bottom_bar) as BottomBarView
        bottomBarView.setOnSelectListener(this)
        selectSourceMenu = findViewById(R.id.select_source_menu)
        findViewById<View>(R.id.action_photo_camera).setOnClickListener(this)
        findViewById<View>(R.id.action_camera_roll).setOnClickListener(this)

        // Posting defers scheduling both notification timers, with arguments 3 and 7, until the
        // main looper runs after onCreate returns.
        Handler(Looper.getMainLooper()).post {
            AlarmNotificationManager.setNotificationTimer(applicationContext, 3)
            AlarmNotificationManager.setNotificationTimer(applicationContext, 7)
        }

        promocodeImage = findViewById(R.id.promocode)
        promocodeImage.setOnClickListener(this)

        try {
            // A missing view gives null, which fails the non-null assignment with a
            // NullPointerException; catching it leaves promocodeLayout uninitialized.
            promocodeLayout = findViewById(R.id.promolayout)
        }catch(e:NullPointerException){
            e.printStackTrace()
        }

        setupPromocode()

        initData(intent)
    }

    fun initData(intent: Intent?) {
        val intentData = intent?.dataString
        if (intentData != null) {
            // The text after the last slash becomes the user id, so "a/b/42" gives "42"; with no
            // slash lastIndexOf returns -1, the start is 0 and the whole string is kept.
            val idx = intentData.lastIndexOf("/") + 1
            val telegramUserID = intentData.substring(idx)
            PrefUtils.setTelegramUserID(this@MainActivity, telegramUserID)
            val userPackId = mainModel.userPackId
            if (!userPackId.isNullOrEmpty()) {
                mainModel.telegramRequest = true

                val packID = mainModel.userPackId
                // The pack id is captured now and navigation waits 400 ms; the return then skips
                // the extra-based path below, which also runs when no user pack is set.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!packID.isNullOrEmpty()) {
                        showUserPack(packID, isAutoExport = false, repeatExportTelegram = true)
                    }
                }, 400)
                return
            }
        }

        val packID = intent?.getStringExtra("sticker_pack_id")
        if (!packID.isNullOrEmpty()) {
            // The !! holds because a non-empty packID can only come from a non-null intent.
            val start = intent!!.getBooleanExtra(SHOW_DIALOG, false)
            showUserPack(packID, isAutoExport = start)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_info) {
            InfoFragment.showDialog(supportFragmentManager)
            Analytic.EventBuilder("tap_main_screen")
                    .set("source", "info")
                    .send(this)
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onSelectedButton(type: Int) {
        // Type 1 opens prepared packs and 2 opens user packs, each logged first; other values are
        // ignored.
        when (type) {
            1 -> {
                Analytic.EventBuilder("tap_main_screen")
                        .set("source", "stickers")
                        .send(this)
                navController.navigate(R.id.prepared_packs_fragment)
            }
            2 -> {
                Analytic.EventBuilder("tap_main_screen")
                        .set("source", "packList")
                        .send(this)
                navController.navigate(R.id.user_packs_fragment)
            }
        }
    }

    /**
     * Shows the promo views, then hides them when the user is premium, remote config turns promo
     * codes off, or the preference disables them; needs promocodeImage from onCreate.
     */
    fun setupPromocode(){
        promocodeImage.visibility = View.VISIBLE

        if (::promocodeLayout.isInitialized){
            promocodeLayout.visibility = View.VISIBLE
        }

        val promocodeEnable = RConfigManager.isPromodeEnable()
        val promocodeDisable = (PrefUtils.isPromoCodeDisable(this))

        if(BillingManager.isPremium || promocodeEnable == false || promocodeDisable){
            promocodeImage.visibility = View.GONE

        if (::promocodeLayout.isInitialized){
            promocodeLayout.visibility = View.GONE
        }
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            setupPromocode()
        }catch(e:RuntimeException){
            e.printStackTrace()
        }
    }

    /**
     * Every click handled here, the promo image included, logs a plus tap and sets
     * openPhotoEvent's template fields to the string "null" before dispatching by view id; an open
     * source menu is then collapsed.
     */
    override fun onClick(v: View?) {
        AnalyticHelper.stickerSource = "plus"
        Analytic.EventBuilder("tap_main_screen")
                .set("source", "plus")
                .send()

        val openPhotoEvent = mainModel.openPhotoEvent
        openPhotoEvent.set("source", "plus")
        openPhotoEvent.set("templatePackName", "null")
        openPhotoEvent.set("templatesStickerName", "null")

        when (v?.id) {
            R.id.action_photo_camera -> {
                requestPhoto()
            }
            R.id.action_camera_roll -> {
                requestPhotoFromGallery()
            }
            R.id.promocode -> {
                startPromocode()
            }
        }
        if (selectSourceMenu.isExpanded()) {
            selectSourceMenu.collapse()
        }
    }

    override fun openImage(fileUri: Uri, templatePackId: String?, templateStickerId: String?) {
        // Completes the event seeded in onClick with the photo source and sends it.
        mainModel.openPhotoEvent.set("getPhoto", AnalyticHelper.photoSource)
                .send(this)
        CreateStickerActivity.start(this, fileUri)
    }

    fun showUserPack(userPackId: String?, isAutoExport: Boolean, repeatExportTelegram: Boolean = false){
        val bundle = Bundle()
        // "show_dialog" is the same string as SHOW_DIALOG.
        bundle.putString("pack_id", userPackId)
        bundle.putBoolean("show_dialog", isAutoExport)
        bundle.putBoolean("repeat_export_telegram", repeatExportTelegram)

        navController.navigate(R.id.user_stickers_fragment,bundle)
    }


    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Intents delivered to a running instance take the same path as the launch intent.
        initData(intent)
    }

    fun startPromocode() {
        PromoCodeStickerDialogFragment.showDialog(supportFragmentManager)
    }

    fun startPromocodeDesc() {
        PromoCodeStickerDialogDescFragment.showDialog(supportFragmentManager)
    }

    override fun onCreateOptionsMenu(menu:Menu): Boolean {
        menuInflater.inflate(R.menu.main_toolbar, menu)
        return true
    }

    /**
     * Same rules as setupPromocode, but the premium flag comes from the caller instead of
     * BillingManager.
     */
    fun updatePromocode(ispremium:Boolean) {
        val promocodeEnable = RConfigManager.isPromodeEnable()
        val promocodeDisable = (PrefUtils.isPromoCodeDisable(this))

        if(promocodeEnable && !promocodeDisable && !ispremium){
            promocodeImage.visibility = View.VISIBLE
            if (::promocodeLayout.isInitialized){
                promocodeLayout.visibility = View.VISIBLE
            }
        }else{
            promocodeImage.visibility = View.GONE
            if (::promocodeLayout.isInitialized){
                promocodeLayout.visibility = View.GONE
            }
        }
    }


    companion object {
        const val SHOW_DIALOG = "show_dialog"

        @JvmStatic
        fun openUserPack(context: Context, userPackId: String, showDialog: Boolean = false) {
            val intent = Intent(context, MainActivity::class.java)
            // NEW_TASK allows starting from a non-activity context; CLEAR_TOP removes activities
            // above an existing MainActivity. The extras are the ones initData reads.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("sticker_pack_id", userPackId)
            intent.putExtra(SHOW_DIALOG, showDialog)
            context.startActivity(intent)
        }
    }

}
