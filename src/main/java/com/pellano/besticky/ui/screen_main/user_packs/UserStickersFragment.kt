/*
 * Shows one user sticker pack as a grid and exports it to Telegram, WhatsApp, the gallery or a
 * share sheet. It also handles per-sticker actions such as changing the emoji, setting the cover,
 * sharing and deleting. Each export request goes through onExportTo, which checks the network, the
 * daily limit in isAllowSharing and the premium or remote-config gate. It then either starts the
 * export or opens the shop, and when the shop returns OK it replays the stored clickedExportButton
 * action. Export results come back through the ExportCallback methods, and the fragment reads and
 * writes pack data through one Realm instance held from onViewCreated to onDestroyView.
 */
package com.pellano.besticky.ui.screen_main.user_packs

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.BsApplication
import com.pellano.besticky.CommonFragment
import com.pellano.besticky.R
import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.analytic.AnalyticHelper
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.database.data.Sticker
import com.pellano.besticky.database.data.StickerPack
import com.pellano.besticky.export.Export
import com.pellano.besticky.export.ExportCallback
import com.pellano.besticky.export.whatsapp.WhatsAppUtils
import com.pellano.besticky.managers.AppManager
import com.pellano.besticky.remote_config.RConfigManager
import com.pellano.besticky.ui.SaveActivity
import com.pellano.besticky.ui.dialogs.CreatePackFragment
import com.pellano.besticky.ui.dialogs.EmojiChangeFragment
import com.pellano.besticky.ui.dialogs.ExportPackFragment
import com.pellano.besticky.ui.dialogs.ExportPackFragment.ExportType
import com.pellano.besticky.ui.dialogs.ExportPackFragment.OnSelectExport
import com.pellano.besticky.ui.dialogs.MessageFragment
import com.pellano.besticky.ui.dialogs.PackSettingsFragment
import com.pellano.besticky.ui.dialogs.RateUsFragment
import com.pellano.besticky.ui.dialogs.StickerConfFragment
import com.pellano.besticky.ui.dialogs.StickerOptionsFragment
import com.pellano.besticky.ui.dialogs.WaitFragment
import com.pellano.besticky.ui.screen_create_sticker.CreateStickerActivity
import com.pellano.besticky.ui.screen_main.MainActivity
import com.pellano.besticky.ui.screen_main.MainViewModel
import com.pellano.besticky.ui.shop.ShopActivity
import com.pellano.besticky.utilities.BaseSelectImageActivity
import com.pellano.besticky.utilities.FileUtils
import com.pellano.besticky.utilities.NetworkStateManager
import com.pellano.besticky.utilities.OnItemClickListener
import com.pellano.besticky.utilities.OnOpenImageListener
import com.pellano.besticky.utilities.PermissionHelper
import com.pellano.besticky.utilities.PrefUtils
import com.pellano.besticky.utilities.getContentLanguage
import com.pellano.besticky.utilities.createPackIcon
import com.pellano.besticky.utilities.resetField
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import io.realm.Realm
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min

/**
 * Codes for the export action last chosen; clickedExportButton holds one of them, and the shop
 * result handler and onExportTo use the same numbers as literals.
 */
const val UNDEFINED = 0
const val BUTTON_TELEGRAM = 1
const val BUTTON_WHATS_APP = 2
const val BUTTON_EXPORT = 3
const val BUTTON_EXPORT_GALLERY = 4
const val BUTTON_SHARE_STICKER = 5

/**
 * Base address for the animated-sticker upload in tryExportTelegram, which appends "uploadfile";
 * as a top-level var it can be reassigned from anywhere in the package.
 */
var webmUploadUrl = "https://webm.sticker-upload.example/"

/**
 * Sends the share_out_pack event for a pack. It opens its own Realm instance, closed by use, so it
 * can run from a posted Handler task without the fragment's Realm; a missing pack sends nothing.
 */
fun sendExportAnalytic(pack_id: String, destination: String) {
    Realm.getDefaultInstance().use { realm ->
        val pack: StickerPack = realm.where(StickerPack::class.java).equalTo("id", pack_id).findFirst() ?: return

        // One entry per sticker: "null" when the sticker has no template title, otherwise the
        // title and template sticker id joined by a comma, e.g. template "Cats" with id "7" gives
        // "Cats,7".
        val templatePackNames: MutableList<String> = ArrayList(pack.stickers.size)
        for(sticker in pack.stickers){
            if (sticker.parentTemplatePackTitle == null){
                templatePackNames.add("null")
            } else {
                templatePackNames.add(sticker.parentTemplatePackTitle + "," + sticker.parentTemplateStickerId)
            }
        }

        Analytic.EventBuilder("share_out_pack")
                .set("amountEmojiInPack", pack.stickers.size)
                .set("destination", destination)
                .set("templatePackName", templatePackNames)
                .send()
    }
}

/**
 * Acts as the listener for the dialogs it shows and for the Export helpers it passes itself to, so
 * the actions on the pack arrive in the override methods below.
 */
class UserStickersFragment : CommonFragment(), OnItemClickListener, OnOptionsListener, OnOpenImageListener, ExportCallback, OnSelectExport, EmojiChangeFragment.OnUpdateEmojiListener, CreatePackFragment.OnCreationPackListener {

    /**
     * Navigation arguments: the pack id, plus the showDialog and repeatExportTelegram flags read
     * once in onViewCreated.
     */
    val args: UserStickersFragmentArgs by navArgs()
    /**
     * Scoped to the activity, so userPackId and telegramRequest outlive this fragment's view.
     */
    val mainModel: MainViewModel by activityViewModels()

    /**
     * Kept at fragment level and given to the client built in onViewCreated; it keeps up to 5 idle
     * connections for 60 seconds, so the parallel sticker uploads can reuse them.
     */
    private val connectionPool = ConnectionPool(5, 60, TimeUnit.SECONDS)
    /**
     * Created in onViewCreated together with headers; tryExportTelegram uses both, so it must not
     * run before that.
     */
    private lateinit var client: OkHttpClient
    private lateinit var headers: Headers

    /**
     * Opened in onViewCreated and closed in onDestroyView; the listener methods below read and
     * write through it, so they depend on the view being alive.
     */
    private lateinit var realm: Realm
    private lateinit var toolbarLayout: CollapsingToolbarLayout
    private lateinit var toolbar: MaterialToolbar
    private lateinit var buttonExport: Button
    private lateinit var recyclerView: RecyclerView
    private lateinit var packId: String
    private lateinit var packName: String
    /**
     * Sticker count of the pack, refreshed in onViewCreated, onStart and after a deletion; it
     * enables the export button and enforces the WhatsApp two-sticker minimum.
     */
    private var stickerCount = 0
    /**
     * Back handler added in onViewCreated and removed in onDestroyView so it does not outlive the
     * view.
     */
    private var onBackCallback: OnBackPressedCallback? = null

    /**
     * One event builder reused across picks: onItemClick sets its source fields, and onOpenImage
     * adds getPhoto and sends it.
     */
    private val openPhotoEvent = Analytic.EventBuilder("open_photo")

    /**
     * Registered as a field initializer, since result launchers must be registered before the
     * fragment is created. On RESULT_OK the action stored in clickedExportButton is replayed; any
     * other result does nothing.
     */
    private val resultShopLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The numbers match the BUTTON_ constants; 0 (UNDEFINED) matches no branch.
            when (clickedExportButton) {
                1 -> tryExportTelegram()
                2 -> startExportWhatsApp()
                3 -> startExportAny()
                4 -> startExportInGallery()
                5 -> shareSticker(clickedExportStickerId)
            }
        }
    }

    /**
     * Result of the WhatsApp add-pack flow: OK counts as success with a whatsApp analytic,
     * CANCELED as failure, and any other code is ignored.
     */
    private val resultWatsAppLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            Handler(Looper.getMainLooper()).post {
                sendExportAnalytic(packId, "whatsApp")
            }
            onExportSuccess()
        } else if (result.resultCode == Activity.RESULT_CANCELED) {
            onExportFail()
        }
    }

    /**
     * When the storage permission is granted, the gallery export starts again; a denial ends the
     * flow without a message.
     */
    private val writePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            startExportInGallery()
        }
    }

    val imageMimeStr: MediaType? = "image".toMediaTypeOrNull()

    /**
     * Telegram export entry point. For an animated pack whose first sticker has a full animation
     * file on disk, each sticker's animation is uploaded and the returned bytes are saved as a
     * .webm file in the pack folder. The video pack export starts once the success count reaches
     * the sticker count; other packs go straight to startExportTelegram.
     */
    fun tryExportTelegram() {
        // Per-pack folder under the app files directory; sticker file names are relative to it.
        val dir = File(BsApplication.instance.filesDir, packId)
        val userPackAdapter = recyclerView.adapter as UserStickersAdapter
        val stickerPack = userPackAdapter.getCurrentPack()
        val firstSticker = stickerPack?.stickers?.firstOrNull()
        // The video path is taken only when the pack is animated and its first sticker names a
        // full animation file.
        if (stickerPack.isAnimated && !TextUtils.isEmpty(firstSticker?.webpanimationFull)) {
            if (File(dir, firstSticker?.webpanimationFull).exists()) {
                val stickerList = stickerPack.stickers ?: return
                WaitFragment.showDialog(childFragmentManager)
                // Counts successful uploads across OkHttp worker threads; an AtomicInteger is used
                // because responses can arrive concurrently.
                val stickerRequestCount = AtomicInteger()
                val totalStickerRequest = stickerList.size
                for (sticker in stickerList) {

                    val imageFile = File(dir, sticker?.webpanimationFull)
                    // Output name is the sticker's fileName with .webm appended, e.g. "s1" becomes
                    // "s1.webm".
                    val filewebmName = sticker?.fileName + ".webm"
                    val requestBody: RequestBody = MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart(
                            "image", imageFile.name,
                            imageFile.asRequestBody(imageMimeStr)
                        )
                        .build()
                    // OkHttp runs these callbacks on its own threads, not the main thread. The
                    // error dialogs and the final export step are posted to the UI thread.
                    val callback: Callback = object : Callback {
                        private fun showNoInternet() {
                            Handler(Looper.getMainLooper()).post {
                                // The callback can fire after the fragment is detached;
                                // childFragmentManager and getString need it attached, so the post
                                // is dropped in that case.
                                if (!isAdded) return@post
                                WaitFragment.hideDialog(childFragmentManager)
                                MessageFragment.showDialog(
                                    childFragmentManager, 0,
                                    getString(R.string.dialog_error_title),
                                    getString(R.string.dialog_message_no_internet),
                                    false
                                )
                            }
                        }

                        override fun onFailure(call: Call, e: IOException) {
                            showNoInternet()
                            stickerRequestCount.decrementAndGet()
                            Log.e("TAG", "FAIL STICKER REQUEST")
                        }

                        @Throws(IOException::class)
                        override fun onResponse(call: Call, response: Response) {
                            // Only HTTP 200 counts as a success; any other status closes the
                            // response and shows the same no-internet dialog as a network failure.
                            if (response.code == 200) {
                                val file = File(dir, filewebmName)
                                // Any earlier download with the same name is replaced, so a
                                // repeated export writes fresh bytes.
                                if (!file.exists()) {
                                    file.createNewFile()
                                } else {
                                    file.delete()
                                    file.createNewFile()
                                }
                                // The whole response body is read into memory and written in one
                                // call.
                                file.writeBytes(response.body!!.bytes())
                                stickerRequestCount.incrementAndGet()
                                // Checked after each success; e.g. with 4 stickers, the fourth 200
                                // response hides the wait dialog and starts the video pack export
                                // on the UI thread.
                                if (totalStickerRequest == stickerRequestCount.get()) {
                                    requireActivity().runOnUiThread {
                                        WaitFragment.hideDialog(childFragmentManager)
                                        startExportTelegramMovie()
                                    }
                                }
                            } else {
                                response.close()
                                showNoInternet()
                            }
                        }
                    }
                    // Each upload carries the fixed User-Agent headers built in onViewCreated.
                    val request =
                        Request.Builder().url(webmUploadUrl + "uploadfile").post(requestBody)
                            .headers(headers).build()
                    client.newCall(request).enqueue(callback)
                }
            }
        } else {
            startExportTelegram()
        }
    }

    /**
     * Builds a Telegram CREATE_STICKER_PACK intent from the pack's static WEBP files, exposed
     * through the FileProvider, with one emoji per sticker.
     */
    fun exportToTelegram() {
        val context = activity ?: return
        val dir = File(context.filesDir, packId)
        Realm.getDefaultInstance().use { realm ->
            val pack = realm.where(StickerPack::class.java)
                .equalTo("id", packId)
                .findFirst()
            if (pack != null) {
                val stickers = pack.stickers
                if (stickers.isNotEmpty()) {
                    val uris: ArrayList<Uri> = ArrayList(pack.stickers.size + 1)
                    val emojis: ArrayList<String> = ArrayList(pack.stickers.size + 1)
                    for (sticker in pack.stickers) {
                        val stickerFile = File(dir, sticker.fileNameWEBP)
                        val uri = FileProvider.getUriForFile(
                            context,
                            "com.pellano.besticky.fileprovider",
                            stickerFile
                        )
                        uris.add(uri)
                        // A sticker without an emoji gets a fixed fallback emoji, which keeps
                        // emojis and uris the same length.
                        emojis.add(sticker.emoji?.takeIf { it.isNotEmpty() } ?: "\uD83D\uDE00")
                    }
                    // Emoji for the watermark sticker appended below, so both lists end with one
                    // entry more than the sticker count, e.g. 5 and 5 for a 4-sticker pack.
                    emojis.add("\uD83D\uDE00")
                    // The asset name depends on animation and content language, e.g. an animated
                    // pack with language code "en" gives made_with_anim_en.webp.
                    val watermarkUri = Uri.parse(
                        "file:///android_asset/made_with_" + (if (pack.isAnimated) "anim_" else "") + getContentLanguage() + ".webp"
                    )
                    uris.add(watermarkUri)

                    val intent = Intent("org.telegram.messenger.CREATE_STICKER_PACK")
                    intent.putExtra("IMPORTER", context.packageName)
                    intent.putStringArrayListExtra("STICKER_EMOJIS", emojis)
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                    // Lets the receiving app read the content URIs without storage access of its
                    // own.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.type = "image/*"
                    // startActivity throws when no installed app handles the action; the exception
                    // message is then shown in a toast.
                    try {
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(
                            context,
                            "No Telegram\n" + e.message, Toast.LENGTH_LONG
                        ).show()
                    }
                    // Returning here means the "No Stickers" toast appears only for a missing or
                    // empty pack.
                    return
                }
            }
            Toast.makeText(
                context, "No Stickers in pack", Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Export action waiting for the shop result, as a BUTTON_ code; onExportSuccess also reads it
     * to pick the gallery message.
     */
    private var clickedExportButton = 0
    /**
     * Sticker id to share once the shop returns OK for code 5.
     */
    private var clickedExportStickerId = ""

    /**
     * Decides whether another export is allowed today. Premium users and a remote config without
     * the export limit always pass. Otherwise today's date is compared with the stored export
     * date: an earlier stored date passes, the same date passes while the stored counter is below
     * 3, and a later date blocks. When it blocks, the getter shows the limit dialog and opens the
     * shop 4 seconds later, so reading it has side effects.
     */
    val isAllowSharing: Boolean
        get() {
            if (BillingManager.isPremium) return true

            if (!RConfigManager.isPackExportLimited()) return true

            val currentCalendar = Calendar.getInstance() ?: return true
            // clear() followed by setting year, month and day gives midnight of today, so the time
            // of day does not affect the comparison.
            val calendar: Calendar = GregorianCalendar()
            calendar.clear()
            calendar[currentCalendar[Calendar.YEAR], currentCalendar[Calendar.MONTH]] =
                currentCalendar[Calendar.DAY_OF_MONTH]

            val context: Context = BsApplication.context()
            val expCounter = PrefUtils.getExpCounter(context)
            val exportExpDate = PrefUtils.getExpDate(context)
            // Example: stored date today with counter 2 passes, with counter 3 it blocks, and a
            // stored date of yesterday passes whatever the counter.
            if (!exportExpDate.before(calendar) && (exportExpDate != calendar || expCounter >= 3)) {
                MessageFragment.showDialog(
                    childFragmentManager, 0,
                    getString(R.string.export_limit_title),
                    getString(R.string.export_limit_message), false
                )
                Handler(Looper.getMainLooper()).postDelayed({
                    ShopActivity.start(requireActivity(), "android_ss_internal", "export")
                }, 4000)
                return false
            }
            return true
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_stickers, container, false)
    }

    /**
     * The back handler is removed first so it cannot fire for a destroyed view, then the Realm
     * opened in onViewCreated is closed.
     */
    override fun onDestroyView() {
        onBackCallback?.remove()
        onBackCallback = null
        realm.close()

        resetField(this, "toolbar")
        resetField(this, "buttonExport")
        resetField(this, "recyclerView")
        resetField(this, "realm")
        super.onDestroyView()
    }

    /**
     * Failure callback from the export helpers; clearing telegramRequest keeps a later success
     * from being treated as a Telegram export.
     */
    override fun onExportFail() {
        mainModel.telegramRequest = false
        WaitFragment.hideDialog(childFragmentManager)
        MessageFragment.showDialog(
            childFragmentManager, 0,
            getString(R.string.dialog_title_error_export),
            getString(R.string.dialog_message_error_export)
        )
    }

    /**
     * Called when the export helper has produced a zip for the share path; the file goes to the
     * chooser as a content URI with read permission granted.
     */
    override fun onExportFilePrepared(pathToFile: String) {
        mainModel.telegramRequest = false
        WaitFragment.hideDialog(childFragmentManager)
        val file = File(pathToFile)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "application/zip"
        // FileUtils.getUriForFile gives the URI that the chosen app reads the zip from.
        intent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUriForFile(BsApplication.context(), file))
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        Analytic.incrementUserProperty(BsApplication.context(), "countSharePack")
        Handler(Looper.getMainLooper()).post {
            sendExportAnalytic(
                packId,
                "openIn"
            )
        }
        startActivity(Intent.createChooser(intent, getString(R.string.share_via)))
    }

    /**
     * Shared success path for the gallery, Telegram and WhatsApp exports; code 4 in
     * clickedExportButton selects the saved-to-photos text.
     */
    override fun onExportSuccess() {
        Analytic.incrementUserProperty(BsApplication.context(), "countSharePack")
        WaitFragment.hideDialog(childFragmentManager)
        MessageFragment.showDialog(
            childFragmentManager, 1, null,
            getString(if (clickedExportButton == 4) R.string.The_content_was_saved_to_Photos_ else R.string.save_dialog_message_done)
        )
        // In this fragment, telegramRequest is set to true only by startExportTelegram and
        // startExportTelegramMovie. After such an export the pack is opened in Telegram 3 seconds
        // later, and this step is skipped if the fragment has no activity by then.
        if (mainModel.telegramRequest) {
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                sendExportAnalytic(
                    packId,
                    "telegram"
                )
            }
            handler.postDelayed({
                Export.openPackInTelegram(
                    activity ?: return@postDelayed,
                    packId
                )
            }, 3000)
        }
        // Each success clears the flag and saves the export counter.
        mainModel.telegramRequest = false
        saveExpCounter()
    }

    /**
     * Entry point from the export dialog. The button code is stored first, so if the shop opens,
     * its OK result replays the same export.
     */
    override fun onExportTo(type: ExportType, packId: String?) {
        clickedExportButton = when (type) {
            ExportType.TELEGRAM, ExportType.TELEGRAM_VIDEO, ExportType.TELEGRAM_ANIMATION -> 1 // telegram
            ExportType.WHATS_APP -> 2 // whatsApp
            ExportType.OTHER -> 3 // share
            ExportType.GALLERY -> 4 // gallery
        }
        when (type) {
            ExportType.TELEGRAM, ExportType.TELEGRAM_VIDEO, ExportType.TELEGRAM_ANIMATION -> {
                // The offline check comes before the limit check, so without a network no limit
                // dialog or shop appears.
                if (!NetworkStateManager.isOnline) {
                    MessageFragment.showDialog(
                        childFragmentManager,
                        -1,
                        getString(R.string.dialog_title_no_internet),
                        getString(R.string.dialog_message_no_internet)
                    )
                    return
                }
                if (!isAllowSharing) return
                // Premium users, and configs that do not show the shop for ss_export, export at
                // once; all others go through the shop first.
                if (BillingManager.isPremium) {
                    tryExportTelegram()
                } else if (!RConfigManager.isShowSSForKey("ss_export")) {
                    tryExportTelegram()
                } else {
                    startShop()
                }
            }
            ExportType.WHATS_APP -> {
                if (!isAllowSharing) return
                // WhatsApp needs at least two stickers; e.g. a pack with one sticker gets the Oops
                // dialog and no export.
                if (stickerCount < 2) {
                    MessageFragment.showDialog(
                        childFragmentManager,
                        0,
                        getString(R.string.Oops),
                        getString(R.string.dialog_message_error_min_limit_stickers)
                    )
                    return
                }
                if (BillingManager.isPremium) {
                    startExportWhatsApp()
                } else if (!RConfigManager.isShowSSForKey("ss_export")) {
                    startExportWhatsApp()
                } else {
                    startShop()
                }
            }
            ExportType.OTHER -> {
                if (!isAllowSharing) return
                if (BillingManager.isPremium) {
                    startExportAny()
                } else if (!RConfigManager.isShowSSForKey("ss_export")) {
                    startExportAny()
                } else {
                    startShop()
                }
            }
            ExportType.GALLERY -> {
                if (!isAllowSharing) return
                if (BillingManager.isPremium) {
                    startExportInGallery()
                } else if (!RConfigManager.isShowSSForKey("ss_export")) {
                    startExportInGallery()
                } else {
                    startShop()
                }
            }
            else -> {}
        }
    }

    /**
     * The ids "new_static" and "new" are handled as requests for a new sticker: they set the
     * analytics source and open the image source picker with that id as the event. Any other id is
     * treated as a sticker id and opens its config dialog.
     */
    override fun onItemClick(item_id: String) {
        if (item_id == "new_static") {
            AnalyticHelper.stickerSource = "packList"
            openPhotoEvent.set("source", "packList")
            openPhotoEvent.set("templatePackName", "null")
            openPhotoEvent.set("templatesStickerName", "null")
            (requireActivity() as? BaseSelectImageActivity)?.showSelectSourceDialog(
                this,
                "new_static"
            )
        } else if (item_id == "new") {
            AnalyticHelper.stickerSource = "packList"
            openPhotoEvent.set("source", "packList")
            openPhotoEvent.set("templatePackName", "null")
            openPhotoEvent.set("templatesStickerName", "null")
            (requireActivity() as? BaseSelectImageActivity)?.showSelectSourceDialog(
                this,
                "new"
            )
        } else {
            StickerConfFragment.showDialog(childFragmentManager, packId, item_id)
        }
    }

    /**
     * Receives the picked image, sends the open_photo event prepared in onItemClick and opens the
     * sticker editor. An IllegalStateException, which requireActivity throws when the fragment is
     * detached, becomes a short toast.
     */
    override fun onOpenImage(fileUri: Uri, event: String) {
        openPhotoEvent.set("getPhoto", AnalyticHelper.photoSource)
            .send()
        try {
            CreateStickerActivity.start(requireActivity(), packId, fileUri, event)
        } catch (e: IllegalStateException) {
            Toast.makeText(
                BsApplication.context(),
                R.string.dialog_message_error_export,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onPackCreatedSuccessful(id: String) {}

    override fun onPackEdited(id: String) {
        // Reads through the Realm opened in onViewCreated, which onDestroyView closes.
        val pack = realm.where(StickerPack::class.java)
            .equalTo("id", id)
            .findFirst()
        if (pack != null) {
            packName = pack.name
            toolbarLayout.title = packName
        }
        // Only position 0, the full-width header row, is refreshed after an edit.
        val adapter = recyclerView.adapter
        adapter?.notifyItemChanged(0)
    }

    /**
     * Pack settings choices: 5 edits the pack and 6 deletes it; other codes do nothing.
     */
    override fun onPackOptionSelected(type: Int) {
        when (type) {
            5 -> {
                CreatePackFragment.showEditDialog(childFragmentManager, packId)
            }
            6 -> {
                // The adapter is detached before the pack is deleted so the grid no longer binds
                // its stickers; the activity then switches to bottom button 2.
                recyclerView.adapter = null
                DeletePackTask(packId).run()
                (requireActivity() as MainActivity).onSelectedButton(2)
            }
        }
    }

    override fun onShowStickerOptions(stickerId: String) {
        StickerOptionsFragment.showDialog(childFragmentManager, stickerId)
    }

    /**
     * Reloads from Realm each time the screen becomes visible, since stickers may have been added
     * or removed on another screen. The export button stays disabled for an empty pack, and the
     * grid scrolls back to the top.
     */
    override fun onStart() {
        super.onStart()
        val activity = activity as? MainActivity
        activity?.bottomBarView?.setActiveButton(2)
        // The rate dialog is shown 500 ms after start.
        if (AppManager.isNeedShowRateDialog()) {
            Handler(Looper.getMainLooper()).postDelayed({
                RateUsFragment.showDialog(
                    childFragmentManager
                )
            }, 500)
        }
        val userPack = realm.where(StickerPack::class.java)
            .equalTo("id", packId)
            .findFirst()
        stickerCount = userPack?.stickers?.size ?: 0
        buttonExport.isEnabled = stickerCount > 0
        val adapter = recyclerView.adapter
        adapter?.notifyDataSetChanged()
        recyclerView.scrollToPosition(0)
    }

    /**
     * Sticker option codes: 1 changes the emoji, 2 saves, 3 shares, 4 sets the cover and 6
     * deletes; other codes do nothing.
     */
    override fun onStickerOptionSelected(type: Int, stickerId: String) {
        when (type) {
            1 -> {
                EmojiChangeFragment.showDialog(childFragmentManager, packId, stickerId)
            }
            2 -> {
                SaveActivity.start(
                    requireActivity(),
                    null,
                    packId,
                    stickerId, true
                )
                // Leaves this screen after starting the save activity.
                findNavController().popBackStack()
            }
            3 -> {
                if (BillingManager.isPremium) {
                    shareSticker(stickerId)
                } else if (!RConfigManager.isShowSSForKey("ss_export")) {
                    shareSticker(stickerId)
                } else {
                    // Stored so that an OK result from the shop shares this sticker through code
                    // 5.
                    clickedExportButton = 5
                    clickedExportStickerId = stickerId
                    startShop()
                }
            }
            4 -> {
                val pack = realm.where(StickerPack::class.java)
                    .equalTo("id", packId)
                    .findFirst()
                val sticker =
                    realm.where(Sticker::class.java).equalTo("id", stickerId).findFirst()
                if (pack != null && sticker != null) {
                    realm.beginTransaction()
                    // The cover matches the pack type: the static WEBP for a static pack, the full
                    // animation for an animated one.
                    if (!pack.isAnimated) {
                        pack.coverFileName = sticker.fileNameWEBP
                    } else {
                        pack.coverFileName = sticker.webpanimationFull
                    }
                    realm.commitTransaction()
                }
                return
            }
            6 -> {
                // Deletion takes two transactions. The first unlinks the sticker from the pack and
                // sets imageDataVersion to the current time in milliseconds as a string. The files
                // are then removed, and the second transaction deletes the object and repairs the
                // cover.
                val stickerPack = realm.where(StickerPack::class.java)
                    .equalTo("id", packId)
                    .findFirst()
                if (stickerPack != null) {
                    var isSticker: Sticker? = null
                    realm.beginTransaction()
                    stickerPack.imageDataVersion =
                        System.currentTimeMillis().toString()
                    val iterator = stickerPack.stickers.iterator()
                    while (iterator.hasNext()) {
                        val sticker = iterator.next()
                        if (sticker.id == stickerId) {
                            isSticker = sticker
                            iterator.remove()
                            // Only the first sticker with that id is removed.
                            break
                        }
                    }
                    realm.commitTransaction()
                    // Files and the object are touched only when a sticker with that id was found
                    // in the pack.
                    if (isSticker != null) {
                        // Read before deleteFromRealm below: once the sticker is deleted its
                        // fields can no longer be read, so the cover check has to be taken while
                        // the object is still valid. An animated pack's cover is the full animation.
                        val needToUpdateIcon =
                            stickerPack.coverFileName == isSticker.fileNameWEBP || stickerPack.coverFileName == isSticker.webpanimationFull
                        // The sticker's WEBP and PNG files are removed from the pack folder when
                        // they exist.
                        val stickerFile = File(
                            BsApplication.context().filesDir,
                            packId + "/" + isSticker.fileNameWEBP
                        )
                        if (stickerFile.exists()) {
                            stickerFile.delete()
                        }
                        val stickerPNGFile = File(
                            BsApplication.context().filesDir,
                            packId + "/" + isSticker.fileNamePNG
                        )
                        if (stickerPNGFile.exists()) {
                            stickerPNGFile.delete()
                        }
                        realm.beginTransaction()
                        isSticker.deleteFromRealm()
                        // If the deleted sticker was the cover, the first remaining sticker
                        // becomes the cover and the pack icon is rebuilt from its WEBP; an emptied
                        // pack gets no cover. E.g. deleting the cover of a 3-sticker static pack
                        // makes the former second sticker the cover.
                        if (needToUpdateIcon) {
                            if (stickerPack.stickers.isEmpty()) {
                                stickerPack.coverFileName = null
                            } else {
                                val anotherSticker = stickerPack.stickers.first()
                                if (anotherSticker != null) {
                                    stickerPack.coverFileName = if (stickerPack.isAnimated) anotherSticker.webpanimationFull else anotherSticker.fileNameWEBP
                                    createPackIcon(packId, anotherSticker.fileNameWEBP)
                                }
                            }
                        }
                        if (stickerPack.stickers.isEmpty()) {
                            stickerPack.isAnimated = false
                        }
                        realm.commitTransaction()
                        // The count and the export button follow the new size.
                        stickerCount = stickerPack.stickers.size
                        val adapter = recyclerView.adapter
                        adapter?.notifyDataSetChanged()
                        buttonExport.isEnabled = stickerCount > 0
                    }
                    // The config dialog is closed whether or not the sticker was found.
                    StickerConfFragment.hideDialog(childFragmentManager)
                }
                return
            }
        }
    }

    /**
     * Writes the new emoji, then bumps the pack's imageDataVersion in a separate transaction. Null
     * ids leave everything unchanged, and an unknown sticker id returns before the pack is
     * touched.
     */
    override fun onUpdateEmoji(newEmoji: String?, packId: String?, stickerId: String?) {
        if (packId != null && stickerId != null) {
            val isSticker =
                realm.where(Sticker::class.java).equalTo("id", stickerId).findFirst()
            if (isSticker == null) return
            realm.beginTransaction()
            isSticker.emoji = newEmoji
            realm.commitTransaction()
            val isPack = realm.where(StickerPack::class.java)
                .equalTo("id", packId)
                .findFirst()
            if (isPack != null) {
                realm.beginTransaction()
                isPack.imageDataVersion = System.currentTimeMillis().toString()
                realm.commitTransaction()
            }
            val adapter = recyclerView.adapter
            adapter?.notifyDataSetChanged()
            StickerConfFragment.hideDialog(childFragmentManager)
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Uploads get 10 s to connect and write and 15 s to read, and the client uses the
        // fragment's connection pool.
        client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .connectionPool(connectionPool)
            .build()
        // Fixed User-Agent sent with each upload request.
        headers = Headers.Builder()
            .set(
                "User-Agent",
                "Mozilla/5.0 (U; Android) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30"
            ).build()

        packId = args.packId
        // Publishes the open pack id to the shared view model.
        mainModel.userPackId = packId
        toolbarLayout = view.findViewById(R.id.toolbarlayout)
        toolbar = view.findViewById(R.id.toolbar)
        // The navigation click goes through onBackPressed, so it reaches the back callback added
        // below.
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }
        toolbar.setOnMenuItemClickListener { menuItem ->
            if (menuItem?.itemId == R.id.action_settings) {
                PackSettingsFragment.showDialog(childFragmentManager)
                true
            } else false
        }
        buttonExport = view.findViewById(R.id.button_export_pack)
        buttonExport.setOnClickListener {
            ExportPackFragment.showDialog(
                childFragmentManager,
                packId
            )
        }

        // Item size example: a 1080-pixel short side, side padding 16 and card margin 4 give (1080
        // - 32) / 3 - 8 = 341 pixels on a phone. The shorter screen side is used, so the size does
        // not change with orientation.
        val spanCount = if (resources.getBoolean(R.bool.is_tablet)) 4 else 3
        val displayMetrics = resources.displayMetrics
        val minSize = min(displayMetrics.widthPixels, displayMetrics.heightPixels)
        val outerPadding = 2 * resources.getDimensionPixelSize(R.dimen.default_list_side_padding)
        val globalPadding = 2 * resources.getDimensionPixelSize(R.dimen.item_card_margin)
        val itemSize = (minSize - outerPadding) / spanCount - globalPadding

        val layoutManager = GridLayoutManager(view.context, spanCount, GridLayoutManager.VERTICAL, false)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // The header row spans the full width.
            override fun getSpanSize(position: Int): Int {
                return if (position == 0) spanCount else 1
            }
        }

        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = layoutManager

        realm = Realm.getDefaultInstance()
        val userPack = realm.where(StickerPack::class.java).equalTo("id", packId).findFirst()
        // No adapter is set when the pack id is not found.
        if (userPack != null) {
            stickerCount = userPack.stickers?.size ?: 0
            packName = userPack.name
            toolbarLayout.title = userPack.name
            recyclerView.adapter = UserStickersAdapter(userPack, itemSize, this)
        }

        // A back press selects bottom button 2 in MainActivity instead of popping this screen.
        onBackCallback = requireActivity().onBackPressedDispatcher.addCallback {
            (requireActivity() as MainActivity).onSelectedButton(2)
        }

        // One-shot actions from the navigation arguments: a type 1 message, and a repeated
        // Telegram export, which needs client and headers and so comes last.
        if (args.showDialog) {
            MessageFragment.showDialog(childFragmentManager, 1)
        }
        if (args.repeatExportTelegram) {
            tryExportTelegram()
        }
    }

    /**
     * Saves the export counter that isAllowSharing checks, with the same premium and remote-config
     * exits as that getter.
     */
    fun saveExpCounter() {
        if (BillingManager.isPremium) return
        if (!RConfigManager.isPackExportLimited()) return
        val context = BsApplication.context()
        PrefUtils.saveExpCounter(context)
    }

    /**
     * Shares one sticker: the PNG by default, or its GIF when a GIF name is set and that file
     * exists.
     */
    fun shareSticker(stickerId: String) {
        val dir = File(BsApplication.context().filesDir, packId)

        val sticker = realm.where(Sticker::class.java)
            .equalTo("id", stickerId)
            .findFirst()

        if (sticker == null) return
        val stickerFile = File(dir, sticker.fileNamePNG)

        var fileForExportGif = stickerFile

        if (!TextUtils.isEmpty(sticker.fileNameGif)) {
            val gifStickerFile = File(dir, sticker.fileNameGif)
            if (gifStickerFile.exists()) {
                fileForExportGif = gifStickerFile
            }
        }

        val stickerIdStr = sticker.parentTemplateStickerId
        val hasParentTemplate = !stickerIdStr.isNullOrEmpty()

        // Only the part after the last slash of the template sticker id is reported, e.g.
        // "packs/cats/12" gives "12"; a missing id gives "null".
        val parentTemplateStickerId =
            if (hasParentTemplate) sticker.parentTemplateStickerId?.substringAfterLast('/') ?: "null" else "null"
        Analytic.EventBuilder("share_out_stiker")
            .set(
                "templatePackName",
                sticker.parentTemplatePackTitle ?: "null"
            )
            .set("templatesStickerName", parentTemplateStickerId)
            .set("customerEmojiName", sticker.emoji).send()
        Analytic.incrementUserProperty(BsApplication.context(), "countShareStiker")
        val intent = Intent(Intent.ACTION_SEND)
        // The type is a wildcard because the shared file can be a PNG or a GIF.
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUriForFile(BsApplication.context(), fileForExportGif))
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, getString(R.string.share_via)))
    }

    /**
     * Share-sheet export: the helper reports back through onExportFilePrepared or onExportFail,
     * and the export counter is saved right away.
     */
    fun startExportAny() {
        WaitFragment.showDialog(childFragmentManager)
        Export.prepareUserStickerPackToSharing(requireActivity(), packId, this)
        saveExpCounter()
    }

    /**
     * Without storage permission the request is launched and the method returns;
     * writePermissionLauncher calls it again once permission is granted.
     */
    fun startExportInGallery() {
        if (!PermissionHelper.hasWriteStoragePermission(requireActivity())) {
            writePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        WaitFragment.showDialog(childFragmentManager)
        Export.addStickerPackToGallery(requireActivity(), packId, this)
        Handler(Looper.getMainLooper()).post {
            sendExportAnalytic(
                packId,
                "savePhoto"
            )
        }
    }

    /**
     * Stops when Export.checkAndRequestUserId returns null. Setting telegramRequest makes
     * onExportSuccess open the pack in Telegram.
     */
    fun startExportTelegram() {
        Export.checkAndRequestUserId(requireActivity()) ?: return
        WaitFragment.showDialog(childFragmentManager)
        mainModel.telegramRequest = true
        Export.addStickerPackToTelegram(requireActivity(), packId, this)
    }

    /**
     * Same steps as startExportTelegram, but for the video pack built from the .webm files that
     * tryExportTelegram downloaded.
     */
    fun startExportTelegramMovie() {
        Export.checkAndRequestUserId(requireActivity()) ?: return
        WaitFragment.showDialog(childFragmentManager)
        mainModel.telegramRequest = true
        Export.addStickerMoviePackToTelegram(requireActivity(), packId, this)
    }

    /**
     * Passes the WhatsApp launcher to the helper; the outcome arrives in resultWatsAppLauncher.
     */
    fun startExportWhatsApp() {
        val activity = requireActivity() as AppCompatActivity
        WhatsAppUtils.addUsersStickerPackToWhatsApp(
            activity,
            packId,
            packName,
            resultWatsAppLauncher
        )
    }

    /**
     * Opens the shop for ss_export; an OK result replays the action stored in clickedExportButton.
     */
    fun startShop() {
        resultShopLauncher.launch(
            ShopActivity.createIntent(
                requireActivity(),
                "ss_export",
                "ssExport"
            )
        )
    }
}
