/*
 * Shows one prepared sticker pack from the prepared-content Realm as a three-column grid, and
 * decides whether exporting, saving or sharing it goes ahead or leads to an unlock screen or the
 * shop. onViewCreated loads the pack by its navigation id, builds the adapter, registers the
 * loader receiver, queues the pack download and sets the payment icon. The export button opens
 * ExportPackFragment, which calls onExportTo, then startExportTo, then an Export or WhatsApp call;
 * results come back through the ExportCallback methods. A sticker tap opens
 * PreparedStickerDialogFragment, which calls back into onSaveSticker or onShareSticker. The realm,
 * the pack and the clickedExportButton marker are shared by these paths, and onDestroyView removes
 * every listener before it closes the realm.
 */
package com.pellano.besticky.ui.screen_main.prepared

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pellano.besticky.BsApplication
import com.pellano.besticky.CommonFragment
import com.pellano.besticky.PaymentType
import com.pellano.besticky.R
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.billing.OnPremiumStateListener
import com.pellano.besticky.database.data.PackPrepared
import com.pellano.besticky.database.data.StickerPack
import com.pellano.besticky.database.data.StickerPrepared
import com.pellano.besticky.export.Export
import com.pellano.besticky.export.ExportCallback
import com.pellano.besticky.export.whatsapp.WhatsAppUtils
import com.pellano.besticky.loader.LoaderPreparedContent
import com.pellano.besticky.remote_config.RConfigManager
import com.pellano.besticky.ui.SaveActivity
import com.pellano.besticky.ui.dialogs.ExportPackFragment
import com.pellano.besticky.ui.dialogs.ExportPackFragment.ExportType
import com.pellano.besticky.ui.dialogs.MessageFragment
import com.pellano.besticky.ui.dialogs.PreparedStickerDialogFragment
import com.pellano.besticky.ui.dialogs.WaitFragment
import com.pellano.besticky.ui.screen_main.MainActivity
import com.pellano.besticky.ui.shop.InstagramDialogActivity
import com.pellano.besticky.ui.shop.ShopActivity
import com.pellano.besticky.ui.shop.TikTokDialogActivity
import com.pellano.besticky.utilities.FileUtils
import com.pellano.besticky.utilities.OnItemClickListener
import com.pellano.besticky.utilities.PermissionHelper
import com.pellano.besticky.utilities.PrefUtils
import com.pellano.besticky.utilities.copyPreparedStickerInUserPack
import com.pellano.besticky.utilities.createPack
import com.pellano.besticky.utilities.getLocalLanguage
import com.pellano.besticky.utilities.getLocalizedTitle
import com.pellano.besticky.utilities.resetField
import com.google.android.material.appbar.MaterialToolbar

import io.realm.Realm

import java.io.File
import java.util.Calendar
import java.util.GregorianCalendar

import kotlin.math.min

/**
 * Acts as its own grid click listener, export callback, export-type and sticker dialog listener,
 * and premium-state listener, so the dialogs and billing code all call back into this one
 * instance.
 */
class PreparedStickersFragment : CommonFragment(), OnItemClickListener,
    ExportCallback, ExportPackFragment.OnSelectExport, PreparedStickerDialogFragment.OnSaveStickerListener,
    OnPremiumStateListener {

    val args by navArgs<PreparedStickersFragmentArgs>()
    /**
     * One receiver per fragment; it is added to LoaderPreparedContent in onViewCreated and must be
     * removed in onDestroyView, or the loader keeps a reference to destroyed views.
     */
    val contentLoaderEventReceiver = PreparedContentEventReceiver()

    lateinit var packId: String
    lateinit var packName: String

    lateinit var realm: Realm
    lateinit var toolbar: MaterialToolbar
    lateinit var recyclerView: RecyclerView
    lateinit var buttonExport: Button
    /**
     * exportTitle of the pack, kept apart from the localized packName and used as the label in
     * analytics and shop calls.
     */
    lateinit var packNameExp: String

    lateinit var paymentIcon: ImageView

    /**
     * Records which export path ran: 2 for WhatsApp and 4 for the gallery. It starts at 0, and
     * onExportSuccess only checks for 4 to choose the Photos message.
     */
    var clickedExportButton = 0
    /**
     * WhatsApp reports the pack-add outcome here: RESULT_OK logs analytics and shows success,
     * RESULT_CANCELED shows the error dialog, and any other result code does nothing.
     */
    val resultWatsAppLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result: ActivityResult ->
        when (result.resultCode) {
            Activity.RESULT_OK -> {
                sendExportAnalytic(packNameExp, "whatsApp")
                onExportSuccess()
            }

            Activity.RESULT_CANCELED -> {
                onExportFail()
            }
        }
    }

    /**
     * Re-enters startExportInGallery once the permission is granted, so the export resumes without
     * another tap. A denial ends the flow silently.
     */
    val writePermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { isGranted ->
            if (isGranted) {
                startExportInGallery()
            }
        }

    /**
     * Kept so onDestroyView can remove it; otherwise the callback would outlive the view and keep
     * popping the back stack.
     */
    var onBackCallback: OnBackPressedCallback? = null
    /**
     * Managed Realm object read from realm; it is set to null before the realm closes. Later
     * handlers then look the pack up again instead of touching an invalid object.
     */
    var pack: PackPrepared? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.packId = args.packId

        this.toolbar = view.findViewById(R.id.toolbar)
        this.toolbar.setNavigationOnClickListener { findNavController().popBackStack() }

        buttonExport = view.findViewById(R.id.button_export_pack)
        // Starts disabled; the button is handed to contentLoaderEventReceiver further down
        // together with the adapter.
        buttonExport.isEnabled = false
        buttonExport.setOnClickListener { onClickExport() }

        paymentIcon = view.findViewById(R.id.payment_icon)

        // Uses the shorter screen side, so the cell size stays the same in portrait and landscape.
        val screenSize = min(
            resources.displayMetrics.widthPixels,
            resources.displayMetrics.heightPixels,
        )
        // Splits the width left after both side paddings into three columns, then subtracts both
        // card margins. Example: 1080 px, 16 px padding and 4 px margin give (1080 − 32) / 3 =
        // 349, and 349 − 8 = 341 px.
        val stickerSize = (
            (
                screenSize - resources.getDimensionPixelSize(R.dimen.default_list_side_padding) * 2
                ) / 3
            ) - resources.getDimensionPixelSize(R.dimen.item_card_margin) * 2
        val recyclerLayoutManager =
            GridLayoutManager(view.context, 3, 1, false)

        // The first item (header) spans the whole row
        recyclerLayoutManager.spanSizeLookup = object :
            GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                if (position == 0) {
                    return 3
                }
                return 1
            }
        }

        this.recyclerView = view.findViewById(R.id.recycler_view)
        this.recyclerView.layoutManager = recyclerLayoutManager

        this.realm = Realm.getInstance(BsApplication.configPrepared)
        // If no pack has this id, the block below is skipped: the title, adapter and loading task
        // are never set up, and the export button stays disabled.
        this.pack = realm.where(PackPrepared::class.java).equalTo("id", packId).findFirst()

        val this_pack = pack
        if (this_pack != null) {
            val language = getLocalLanguage()

            this.packNameExp = this_pack.exportTitle
            this.packName = this_pack.getLocalizedTitle(language)

            this.toolbar.title = this.packName

            val stickerAdapter =
                PreparedStickersAdapter(
                    this_pack,
                    stickerSize,
                    this,
                )
            this.recyclerView.adapter = stickerAdapter

            // Registered before the loading task is queued, so the receiver is already in place
            // when the task starts reporting state.
            LoaderPreparedContent.addStateListener(this.contentLoaderEventReceiver)

            this.contentLoaderEventReceiver.setData(
                buttonExport,
                stickerAdapter,
                this_pack.stickers,
                1,
            )

            LoaderPreparedContent.addPackLoadingTask(packId)

            updatePaymentIcon()
        }

        onBackCallback = requireActivity().onBackPressedDispatcher.addCallback {
            findNavController().popBackStack()
        }

        // Added last, after paymentIcon is bound, because onPremiumStateChanged writes to that
        // view.
        BillingManager.addPremiumStateListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_prepared_stickers, container, false)
    }

    /**
     * Unregisters from billing and the loader before the realm closes, so no late callback runs
     * against a closed realm or released views.
     */
    override fun onDestroyView() {
        BillingManager.removePremiumStateListener(this)
        LoaderPreparedContent.removeStateListener(contentLoaderEventReceiver)
        onBackCallback?.remove()
        onBackCallback = null
        this.pack = null

        this.realm.close()

        // Runs only after realm.close(), because each name refers to a lateinit property used
        // above.
        resetField(this, "realm")
        resetField(this, "toolbar")
        resetField(this, "recyclerView")
        resetField(this, "buttonExport")
        resetField(this, "paymentIcon")
        resetField(this, "packId")
        resetField(this, "packName")
        resetField(this, "packNameExp")

        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        (activity as? MainActivity)?.bottomBarView?.setActiveButton(1)
    }

    /**
     * Counts an export against the daily quota only for non-premium users while the remote config
     * turns the limit on.
     */
    fun saveExportCounter() {
        if (!BillingManager.isPremium && RConfigManager.isPackExportLimited()) {
            PrefUtils.saveExpCounter(requireActivity())
        }
    }

    /**
     * Returns true when an export may proceed. Premium users and a disabled limit always pass.
     * Otherwise the saved counter and date are compared with today. On refusal it shows the limit
     * dialog and opens the shop four seconds later.
     */
    fun isAllowFreeSharing(): Boolean {
        if (BillingManager.isPremium) {
            return true
        }

        if (!RConfigManager.isPackExportLimited()) {
            return true
        }

        val dateToday = Calendar.getInstance() ?: return true

        // A cleared calendar with only year, month and day set gives today at midnight, which is
        // compared with the saved export date.
        val calendarCleared = GregorianCalendar()
        calendarCleared.clear()

        calendarCleared[Calendar.YEAR] = dateToday[Calendar.YEAR]
        calendarCleared[Calendar.MONTH] = dateToday[Calendar.MONTH]
        calendarCleared[Calendar.DAY_OF_MONTH] = dateToday[Calendar.DAY_OF_MONTH]

        val context = BsApplication.context()
        // Example: a saved date of yesterday passes whatever the count; a saved date of today with
        // count 2 passes; today with count 3 falls through to the limit dialog.
        val count = PrefUtils.getExpCounter(context)
        val dateSaved = PrefUtils.getExpDate(context)

        // Free exports are limited per day: allowed on a new day or while today's counter is below the limit
        if (dateSaved.before(calendarCleared) || dateSaved == calendarCleared && count < 3) {
            return true
        }

        MessageFragment.showDialog(
            childFragmentManager,
            0,
            getString(R.string.export_limit_title),
            getString(R.string.export_limit_message),
            false,
        )

        val handler = Handler(Looper.getMainLooper())

        handler.postDelayed(
            {
                ShopActivity.start(
                    requireActivity(),
                    "android_ss_internal",
                    packNameExp,
                )
            },
            4000,
        )

        // The caller must not start the export when this is false; the shop launch is already
        // scheduled.
        return false
    }

    /**
     * Bumps the counter only on success for the paths that report here, then swaps the wait dialog
     * for a message. The gallery path shows the Photos text; every other path shows the generic
     * one.
     */
    override fun onExportSuccess() {
        saveExportCounter()
        WaitFragment.hideDialog(childFragmentManager)
        MessageFragment.showDialog(
            childFragmentManager,
            1,
            null,
            getString(
                if (clickedExportButton == 4) {
                    R.string.The_content_was_saved_to_Photos_
                } else {
                    R.string.save_dialog_message_done
                },
            ),
        )
    }

    override fun onExportFail() {
        WaitFragment.hideDialog(childFragmentManager)
        MessageFragment.showDialog(
            childFragmentManager,
            0,
            getString(R.string.dialog_title_error_export),
            getString(R.string.dialog_message_error_export),
        )
    }

    /**
     * Called once the zip is built for the "other apps" export. The file is shared through a
     * content URI with a read grant, so the receiving app can open it without storage access.
     */
    override fun onExportFilePrepared(pathToFile: String) {
        WaitFragment.hideDialog(childFragmentManager)

        val file = File(pathToFile)

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, FileUtils.getUriForFile(BsApplication.context(), file))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        sendExportAnalytic(packNameExp, "openIn")
        startActivity(Intent.createChooser(intent, getString(R.string.share_via)))
    }

    /**
     * Gatekeeper for pack export. A free pack only needs the daily quota; premium exports
     * directly; a paid pack for a non-premium user goes through the TikTok/Instagram unlock rules
     * below. onSaveSticker and onShareSticker repeat these rules, and updatePaymentIcon shows
     * their outcome.
     */
    override fun onExportTo(type: ExportType, packId: String?) {
        var pack = this.pack
        if (pack == null) {
            // Fallback for when this.pack was cleared or never found; uses the id passed by the
            // dialog, and stops without feedback if nothing matches.
            pack = realm.where(PackPrepared::class.java).equalTo("id", packId).findFirst()
            // exist packId
            if (pack == null) {
                return
            }
        }

        if (!pack.isPaid) {
            if (isAllowFreeSharing()) {
                startExportTo(type)
            }
            return
        }

        if (BillingManager.isPremium) {
            startExportTo(type)
            return
        }

        val content = RConfigManager.getUnlockContent()

        val unlockByInstagram = content["instagram"] == true
        val unlockByTikTok = content["tik_tok"] == true

        val hasNoContent = PrefUtils.hasNoContent(
            BsApplication.context(),
            "tik_tok", "instagram",
        )

        var hasActionByInstagram: Boolean
        var hasActionByTikTok: Boolean

        // An unlock action exists only for TikTok-flagged packs and only when exactly one of the
        // two remote flags is on. Example: instagram=false and tik_tok=true give the TikTok action
        // only.
        if (pack.isTikTok) {
            hasActionByInstagram = unlockByInstagram && !unlockByTikTok
            hasActionByTikTok = !unlockByInstagram && unlockByTikTok
        } else {
            hasActionByInstagram = false
            hasActionByTikTok = false
        }

        // Both false happens for non-TikTok packs or when neither or both flags are on; in every
        // such case the user is sent to the shop.
        if (hasActionByInstagram == hasActionByTikTok) {
            startShop()
            return
        }

        // While PrefUtils.hasNoContent is true for the two keys, the TikTok unlock screen opens.
        // Once it is false, the export runs without the shop.
        if (hasActionByTikTok) {
            if (hasNoContent) {
                if (content["tik_tok"] == true) {
                    startUnlockByTikTok()
                } else {
                    startShop()
                }
            } else {
                startExportTo(type)
            }
            return
        }

        if (hasActionByInstagram) {
            if (hasNoContent) {
                if (content["instagram"] == true) {
                    startUnlockByInstagram()
                } else {
                    startShop()
                }
            } else {
                startExportTo(type)
            }
        }
    }

    /**
     * Maps the chosen export type to its path. Both Telegram animation variants share the webm
     * path, and any other type is ignored.
     */
    fun startExportTo(type: ExportType) {
        when (type) {
            ExportType.TELEGRAM_ANIMATION, ExportType.TELEGRAM_VIDEO -> {
                startExportWebmTelegram()
            }

            ExportType.TELEGRAM -> {
                startExportTelegram()
            }

            ExportType.WHATS_APP -> {
                startExportWhatsApp()
            }

            ExportType.GALLERY -> {
                startExportInGallery()
            }

            ExportType.OTHER -> {
                startExportAny()
            }

            else -> {}
        }
    }

    /**
     * Same decision tree as onExportTo, except free packs skip the daily quota. Each successful
     * branch closes the sticker dialog before saving.
     */
    override fun onSaveSticker(stickerId: String) {
        var pack = this.pack
        if (pack == null) {
            pack = realm.where(PackPrepared::class.java).equalTo("id", packId).findFirst()
            // exist packId
            if (pack == null) {
                return
            }
        }

        if (!pack.isPaid) {
            PreparedStickerDialogFragment.hideDialog(childFragmentManager)
            saveStickerInUserPack(stickerId)
            return
        }

        if (BillingManager.isPremium) {
            PreparedStickerDialogFragment.hideDialog(childFragmentManager)
            saveStickerInUserPack(stickerId)
            return
        }

        val content = RConfigManager.getUnlockContent()

        val unlockByInstagram = content["instagram"] == true
        val unlockByTikTok = content["tik_tok"] == true

        val hasNoContent = PrefUtils.hasNoContent(
            BsApplication.context(),
            "tik_tok", "instagram",
        )

        var hasActionByInstagram: Boolean
        var hasActionByTikTok: Boolean

        if (pack.isTikTok) {
            hasActionByInstagram = unlockByInstagram && !unlockByTikTok
            hasActionByTikTok = !unlockByInstagram && unlockByTikTok
        } else {
            hasActionByInstagram = false
            hasActionByTikTok = false
        }

        if (hasActionByInstagram == hasActionByTikTok) {
            startShop()
            return
        }

        if (hasActionByTikTok) {
            if (hasNoContent) {
                if (content["tik_tok"] == true) {
                    startUnlockByTikTok()
                } else {
                    startShop()
                }
            } else {
                PreparedStickerDialogFragment.hideDialog(childFragmentManager)
                saveStickerInUserPack(stickerId)
            }
            return
        }

        if (hasActionByInstagram) {
            if (hasNoContent) {
                if (content["instagram"] == true) {
                    startUnlockByInstagram()
                } else {
                    startShop()
                }
            } else {
                PreparedStickerDialogFragment.hideDialog(childFragmentManager)
                saveStickerInUserPack(stickerId)
            }
        }
    }

    /**
     * Counts the user's own packs in the default Realm, which closes after the count. With none,
     * it creates a localized "My Pack", copies the sticker into it and opens that pack. Otherwise
     * SaveActivity takes over.
     */
    fun saveStickerInUserPack(stickerId: String) {
        var countStickerPacks = 0
        Realm.getDefaultInstance(). use {
            countStickerPacks = it.where(StickerPack::class.java).findAll().size
        }
        if (countStickerPacks == 0) {
            val packName = getString(R.string.My_Pack)
            val packPublisher = getString(R.string.Me)

            val packId = createPack(packName, packPublisher)

            copyPreparedStickerInUserPack(packId, stickerId)
            MainActivity.openUserPack(requireActivity(), packId)
            return
        }
        SaveActivity.savePreparedSticker(requireActivity(), stickerId)
    }

    /**
     * Same unlock rules as onSaveSticker, but an allowed branch shares the sticker and leaves the
     * dialog open.
     */
    override fun onShareSticker(stickerId: String) {
        var pack = this.pack
        if (pack == null) {
            pack = realm.where(PackPrepared::class.java).equalTo("id", packId).findFirst()
            // exist packId
            if (pack == null) {
                return
            }
        }

        if (!pack.isPaid) {
            shareSticker(stickerId)
            return
        }

        if (BillingManager.isPremium) {
            shareSticker(stickerId)
            return
        }

        val content = RConfigManager.getUnlockContent()

        val unlockByInstagram = content["instagram"] == true
        val unlockByTikTok = content["tik_tok"] == true

        val hasNoContent = PrefUtils.hasNoContent(
            BsApplication.context(),
            "tik_tok", "instagram",
        )

        var hasActionByInstagram: Boolean
        var hasActionByTikTok: Boolean

        if (pack.isTikTok) {
            hasActionByInstagram = unlockByInstagram && !unlockByTikTok
            hasActionByTikTok = !unlockByInstagram && unlockByTikTok
        } else {
            hasActionByInstagram = false
            hasActionByTikTok = false
        }

        if (hasActionByInstagram == hasActionByTikTok) {
            startShop()
            return
        }

        if (hasActionByTikTok) {
            if (hasNoContent) {
                if (content["tik_tok"] == true) {
                    startUnlockByTikTok()
                } else {
                    startShop()
                }
            } else {
                shareSticker(stickerId)
            }
            return
        }

        if (hasActionByInstagram) {
            if (hasNoContent) {
                if (content["instagram"] == true) {
                    startUnlockByInstagram()
                } else {
                    startShop()
                }
            } else {
                shareSticker(stickerId)
            }
        }
    }

    fun shareSticker(stickerId: String) {
        val directory = File(BsApplication.context().cacheDir, "preparedPacks/$stickerId")
        val sticker = realm.where(StickerPrepared::class.java).equalTo("id", stickerId).findFirst() ?: return

        // The static image name is preferred; the gif name is used only when image is null, which
        // is why the MIME type is the wildcard.
        val fileName = sticker.image ?: sticker.gif
        val file = File(directory, fileName)

        val stickerUri = FileUtils.getUriForFile(BsApplication.context(), file)

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "*/*"

            putExtra(Intent.EXTRA_STREAM, stickerUri)

            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }

        val shareIntent = Intent.createChooser(intent, getString(R.string.share_via))
        // Added to the chooser intent, not to the inner ACTION_SEND intent, which only carries the
        // read grant.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        startActivity(shareIntent)
    }

    /**
     * The dialog receives the pack id and the sticker id; its save and share buttons come back to
     * onSaveSticker and onShareSticker.
     */
    override fun onItemClick(item_id: String) {
        PreparedStickerDialogFragment.showDialog(childFragmentManager, packId, item_id)
    }

    fun onClickExport() {
        var pack = this.pack
        if (pack == null) {
            pack = realm.where(PackPrepared::class.java).equalTo("id", packId).findFirst()
            // exist packId
            if (pack == null) {
                return
            }
        }

        // isForTelegram is passed so the dialog can adjust the Telegram choices; the selection
        // returns through onExportTo.
        ExportPackFragment.showDialog(childFragmentManager, pack.id, pack.isForTelegram)
    }

    /**
     * No wait dialog here; the result arrives through resultWatsAppLauncher, which logs analytics
     * and reports success or failure.
     */
    fun startExportWhatsApp() {
        clickedExportButton = 2
        val activity = requireActivity() as AppCompatActivity
        WhatsAppUtils.addPreparedStickerPackToWhatsApp(activity, packId, packName, resultWatsAppLauncher)
    }

    /**
     * Analytics is sent before the Telegram hand-off, since this path does not report back through
     * ExportCallback here. The webm path below sends none.
     */
    fun startExportTelegram() {
        sendExportAnalytic(packNameExp, "telegram")
        Export.addPreparedPackInTelegram(requireActivity(), packId)
    }

    fun startExportWebmTelegram() {
        Export.addWebmPackInTelegram(requireActivity(), packId)
    }

    /**
     * The counter is saved as soon as the preparation is queued; the zip then arrives in
     * onExportFilePrepared.
     */
    fun startExportAny() {
        WaitFragment.showDialog(childFragmentManager)
        Export.preparePreparedPackToSharing(requireActivity(), packId, this)
        saveExportCounter()
    }

    fun startExportInGallery() {
        // The marker is set before the permission check. The mark then survives the permission
        // round trip, and onExportSuccess picks the Photos message from it.
        clickedExportButton = 4
        if (!PermissionHelper.hasWriteStoragePermission(requireActivity())) {
            // Returns here; writePermissionLauncher calls this method again after a grant, and
            // clickedExportButton is already 4 by then.
            writePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        // Success or failure comes back through onExportSuccess or onExportFail, which close this
        // wait dialog.
        WaitFragment.showDialog(childFragmentManager)
        Export.addPreparedPackToGallery(requireActivity(), packId, this)
        sendExportAnalytic(packNameExp, "save")
    }

    /**
     * Hides the icon first, so every early return leaves it hidden: no pack, a free pack or a
     * premium user. Otherwise it shows TikTok, Instagram or crown by the same rules as onExportTo.
     */
    fun updatePaymentIcon() {
        paymentIcon.visibility = View.GONE

        // The cast throws ClassCastException and requireActivity throws IllegalStateException,
        // both RuntimeExceptions, when the host is not an attached MainActivity. Either is only
        // logged so the icon still updates.
        try {
            (requireActivity() as MainActivity).updatePromocode(BillingManager.isPremium)
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }

        val content = RConfigManager.getUnlockContent()

        val unlockByInstagram = content["instagram"] == true
        val unlockByTikTok = content["tik_tok"] == true

        val hasNoContent = PrefUtils.hasNoContent(
            BsApplication.context(),
            "tik_tok", "instagram",
        )

        val pack = this.pack ?: return

        if (!pack.isPaid) {
            return
        }

        if (BillingManager.isPremium) {
            return
        }

        var hasActionByInstagram = false
        var hasActionByTikTok = false

        if (pack.isTikTok) {
            hasActionByInstagram = unlockByInstagram && !unlockByTikTok
            hasActionByTikTok = !unlockByInstagram && unlockByTikTok
        }

        // Shows the TikTok icon only while PrefUtils.hasNoContent is true; after that the icon
        // stays hidden, matching the branches in onExportTo that export directly.
        if (pack.isTikTok && hasActionByTikTok && !hasActionByInstagram) {
            if (hasNoContent) {
                if (content["tik_tok"] == true) {
                    paymentIcon.setImageResource(R.drawable.ic_tik_tok_30)
                } else {
                    paymentIcon.setImageResource(R.drawable.ic_crown_30)
                }
                paymentIcon.visibility = View.VISIBLE
            }
        } else if (pack.isTikTok && hasActionByInstagram && !hasActionByTikTok) {
            if (hasNoContent) {
                if (content["instagram"] == true) {
                    paymentIcon.setImageResource(R.drawable.ic_insta_export_45)
                } else {
                    paymentIcon.setImageResource(R.drawable.ic_crown_30)
                }
                paymentIcon.visibility = View.VISIBLE
            }
        } else {
            // Reached for non-TikTok packs and for TikTok packs with neither or both flags, which
            // are the same cases that open the shop.
            paymentIcon.setImageResource(R.drawable.ic_crown_30)
            paymentIcon.visibility = View.VISIBLE
        }
    }

    fun startUnlockByInstagram() {
        InstagramDialogActivity.start(requireActivity(), "sticker")
    }

    fun startUnlockByTikTok() {
        TikTokDialogActivity.start(requireActivity(), "sticker")
    }

    fun startShop() {
        ShopActivity.start(requireActivity(), "ss_export", packNameExp)
    }

    /**
     * BillingManager calls this on any premium change, whatever the paymentType or value, so the
     * icon and promo state refresh as soon as the user's status changes.
     */
    override fun onPremiumStateChanged(paymentType: PaymentType, value: Boolean) {
        updatePaymentIcon()
    }
}
