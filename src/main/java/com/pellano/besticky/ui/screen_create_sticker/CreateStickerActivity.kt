/*
 * Runs the sticker editor for one source image, in either a custom flow or a template flow. init
 * resolves the image Uri and any template or pack ids from the intent, and startCreatingSticker
 * either opens cropping or hands a square bitmap to onCropImage. From there, the RenderOld
 * singleton's callbacks and the fragment callbacks move the navigation graph on through cutting,
 * outline, erase/restore and text, or through template editing. Render state lives in RenderOld,
 * while the chosen emoji and extra layers live in createStickerModel. onSaveSticker ends the
 * template flow, which may stop at a paywall first, and saveAndExit ends the custom flow by
 * writing into a Realm pack.
 */
package com.pellano.besticky.ui.screen_create_sticker

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.activity.viewModels
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.Navigation
import com.pellano.besticky.BsApplication
import com.pellano.besticky.R
import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.analytic.AnalyticHelper
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.database.data.PackTemplate
import com.pellano.besticky.database.data.StickerPack
import com.pellano.besticky.remote_config.RConfigManager
import com.pellano.besticky.render.RenderOld
import com.pellano.besticky.render.RenderOld.OnRenderCallback
import com.pellano.besticky.render.RenderOld.StateType
import com.pellano.besticky.render.loadSource
import com.pellano.besticky.ui.SaveActivity
import com.pellano.besticky.ui.dialogs.EmojiChangeFragment
import com.pellano.besticky.ui.dialogs.WaitFragment
import com.pellano.besticky.ui.screen_main.MainActivity
import com.pellano.besticky.ui.shop.InstagramDialogActivity
import com.pellano.besticky.ui.shop.ShopActivity
import com.pellano.besticky.ui.shop.TikTokDialogActivity
import com.pellano.besticky.utilities.BaseSelectImageActivity
import com.pellano.besticky.utilities.FileUtils
import com.pellano.besticky.utilities.OnCropCallback
import com.pellano.besticky.utilities.OnEraseRestoreCallback
import com.pellano.besticky.utilities.OnSaveStickerListener
import com.pellano.besticky.utilities.PrefUtils
import com.pellano.besticky.utilities.Utilities
import com.pellano.besticky.utilities.createPack
import com.pellano.besticky.utilities.createStickerInPack
import io.realm.Realm
import java.io.File
import kotlin.math.roundToInt

/**
 * Template ids come from the base class, and whether templateStickerId is null picks the branch
 * taken in onCropImage, onStickerCreated and onRenderError.
 */
class CreateStickerActivity : BaseSelectImageActivity(), OnCropCallback, OnEraseRestoreCallback,
    OnRenderCallback, EmojiChangeFragment.OnUpdateEmojiListener, OnSaveStickerListener {
    lateinit var navController: NavController
    lateinit var sourceUri: Uri
    /**
     * When this is set, saveAndExit adds the sticker straight to this pack and skips SaveActivity.
     */
    var stickerPackId: String? = null
    var waitDialog: Fragment? = null

    val createStickerModel: CreateStickerViewModel by viewModels()

    /**
     * Afterwards templateStickerId is null, so the next onCropImage takes the custom branch, and
     * the editable sticker kept in the render singleton is cleared.
     */
    fun clearTemplate() {
        templatePackId = null
        templateStickerId = null
        RenderOld.getInstance().editableSticker.reset()
    }

    /**
     * Reuses the bitmap already stored in the render as its source, so it needs an earlier
     * custom-flow onCropImage to have set sourceBitmap.
     */
    fun createStickerFromTemplate(template_pack_id: String, template_sticker_id: String) {
        showWaitDialog()
        templatePackId = template_pack_id
        templateStickerId = template_sticker_id

        val metrics = resources.displayMetrics
        val minSize = if (metrics.widthPixels < metrics.heightPixels) metrics.widthPixels else metrics.heightPixels
        // Padding is taken on both sides of the shorter screen edge. For a 1080x2340 screen,
        // minSize is 1080, padding is round(100.44) = 100, and the view size is 880.
        val padding = (minSize * 0.093f).roundToInt()

        val render = RenderOld.getInstance()
        render.setViewSize(minSize - padding * 2)
        val bitmap = render.sourceBitmap
        // The render reports back through this activity's OnRenderCallback methods, and those
        // close the wait dialog opened above.
        render.createEditableSticker(template_sticker_id, bitmap, sourceUri, this)
    }

    fun hideWaitDialog() {
        WaitFragment.hideDialog(supportFragmentManager)
    }

    /**
     * Called from both onCreate and onNewIntent, so every field it reads is overwritten from the
     * new intent, including clearing template ids that the intent lacks.
     */
    fun init(intent: Intent?) {

        AnalyticHelper.resetBeforeCreateSticker()

        templatePackId = intent?.getStringExtra("template_pack_id")
        templateStickerId = intent?.getStringExtra("template_sticker_id")
        stickerPackId = intent?.getStringExtra("sticker_pack_id")
        // The explicit extra takes priority. A plain data Uri comes next, then an ACTION_SEND
        // stream, and then the clip data.
        sourceUri =
            intent?.getParcelableExtra<Uri>("source_uri") ?: Uri.EMPTY

        if (sourceUri == Uri.EMPTY) {

            val action = intent?.action

            val uri = intent?.data
            Log.d("_TAG_", "ACTION: $action URI: $uri")

            if (uri != null) {
                sourceUri = uri
            } else {
                Log.d("_TAG_", "intent: $intent")

                if (action == Intent.ACTION_SEND) {
                    var uri1 = intent?.getParcelableExtra<Uri?>(Intent.EXTRA_STREAM)

                    if (uri1 == null) {
                        val clipData = intent?.clipData

                        if (clipData != null) {
                            // Each pass overwrites uri1, so with several clip items the last
                            // item's Uri is the one kept.
                            for (i in 0 until clipData.itemCount) {
                                uri1 = clipData.getItemAt(i).uri
                            }
                        }
                    }

                    if (uri1 != null) {
                        sourceUri = uri1
                    }
                }
            }
        }

        // If no source is found by any route, the activity shows the intent in a toast and closes
        // without touching the render.
        if (sourceUri == Uri.EMPTY) {

            Toast.makeText(this, "Can't open this Image\n$intent", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        Log.d("_TAG_", "sourceUri: $sourceUri")

        startCreatingSticker()


        if ((templatePackId != null) && (templateStickerId != null)) {
            // Posting defers the Realm lookup until the current main-thread work is done. The
            // template's emoji then lands in the view model after startCreatingSticker has begun.
            Handler(Looper.getMainLooper()).post {
                Realm.getDefaultInstance().use { realm ->
                    val pack =
                        realm.where(PackTemplate::class.java).equalTo("id", templatePackId)

                            .findFirst()


                    if (pack != null) {

                        for (template in pack.stickers) {

                            if (template.id == templateStickerId) {

                                createStickerModel.stickerEmoji = template.emoji
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only an OK result for this one request code closes the editor. Any other result leaves it
     * open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 64243 && resultCode == RESULT_OK) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_sticker)
        navController = Navigation.findNavController(this, R.id.fragment_container)
        init(intent)

        Log.i("_TAGGG_", "activity createStickerModel " + createStickerModel.id)
    }

    /**
     * This is reached from the crop fragment, from a square source, or from the background EXIF
     * crop in startCreatingSticker.
     */
    override fun onCropImage(bitmap: Bitmap) {

        if (templateStickerId == null) {

            RenderOld.getInstance().sourceBitmap = bitmap
            navController.navigate(R.id.select_cutting_fragment)

        } else {

            showWaitDialog()


            val metrics = resources.displayMetrics
            val minSize = if (metrics.widthPixels < metrics.heightPixels) metrics.widthPixels
            else metrics.heightPixels
            val padding = (minSize * 0.093f).roundToInt()

            val render = RenderOld.getInstance()

            render.setViewSize(minSize - padding * 2)
            // The template id is non-null on this branch because of the check above. The live
            // bitmap is passed in, not RenderOld.sourceBitmap.
            render.createEditableSticker(templateStickerId!!, bitmap, sourceUri, this)
        }
    }


    override fun onFinishEraseRestore() {
        // Extra layers left from an earlier pass are dropped, so the text step starts with only
        // the new cut-out. isManual=false tells that screen it was reached automatically.
        createStickerModel.otherLayers.clear()
        val args = Bundle()
        args.putBoolean("isManual", false)
        navController.navigate(R.id.add_text_fragment, args)
    }


    /**
     * The wait dialog is hidden only after navigation has been requested, so the erase screen
     * opens behind it.
     */
    override fun onMaskCreated() {

        navController.navigate(R.id.erase_restore_fragment)

        hideWaitDialog()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        init(intent)
    }

    /**
     * The no-face error clears the render state so that onStart doesn't report it again. On
     * dismissal, only the template flow closes the editor, while the custom flow stays open on its
     * current screen.
     */
    override fun onRenderError(type: StateType?) {
        hideWaitDialog()

        if (type == StateType.ERROR_NO_FACE) {

            RenderOld.getInstance().resetState()

            Utilities.showErrorDialog(
                this, R.string.dialog_message_no_face,
                false
            ) { dialog, which -> if (templateStickerId != null) finish() }

        } else {

            Toast.makeText(this, "sticker FAILED", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Saving a template sticker is gated for non-premium users. The custom path stores the render
     * and then needs an emoji before saveAndExit can run.
     */
    override fun onSaveSticker() {
        // Pack sticker
        if (templatePackId != null && templateStickerId != null) {

            if (!BillingManager.isPremium) {
                val packTemplate =
                    Realm.getDefaultInstance().where(PackTemplate::class.java)
                        .equalTo("id", templatePackId).findFirst()

                // Each flag is true only when the remote config map holds a Boolean true under its
                // key. A missing key or a non-Boolean value counts as false.
                val rcZipTiktok = RConfigManager.getUnlockContent()["instagram"] as? Boolean == true
                val rcZipInst = RConfigManager.getUnlockContent()["tik_tok"] as? Boolean == true
                var isTiktokPackUnlocked = false
                var isInstPackUnlocked = false

                if (packTemplate != null) {
                    // The two unlock flags can't both be true, and each needs a TikTok template
                    // with exactly one of the two remote flags set.
                    if (packTemplate.isTikTok && !rcZipTiktok && rcZipInst) {
                        isTiktokPackUnlocked = true
                    } else if (packTemplate.isTikTok && rcZipTiktok && !rcZipInst) {
                        isInstPackUnlocked = true
                    }
                }

                // showShop is what PrefUtils.hasNoContent returns for these two keys. When it is
                // false, the unlock branches below fall through to saving.
                val showShop = PrefUtils.hasNoContent(BsApplication.context(), "tik_tok", "instagram")

                // For a paid pack, a user with neither unlock always goes to the shop. With one
                // unlock, the user gets that platform's dialog, or the shop when its flag is off,
                // and only while showShop holds. Each of these exits hides the wait dialog and
                // returns without saving.
                if (packTemplate != null && packTemplate.isPaid) {
                    if (!isTiktokPackUnlocked || isInstPackUnlocked) {
                        if (isInstPackUnlocked && !isTiktokPackUnlocked) {
                            if (showShop) {
                                if (RConfigManager.getUnlockContent()["instagram"] as? Boolean == true) {
                                    InstagramDialogActivity.start(this, "template")
                                } else {
                                    ShopActivity.start(
                                        this,
                                        "android_ss_internal",
                                        "${packTemplate.title}_${packTemplate.id}"
                                    )
                                }
                                hideWaitDialog()

                                return
                            }
                        } else {
                            ShopActivity.start(
                                this,
                                "android_ss_internal",
                                "${packTemplate.title}_${packTemplate.id}"
                            )
                            hideWaitDialog()

                            return
                        }
                    } else {
                        if (showShop) {
                            if (RConfigManager.getUnlockContent()["tik_tok"] as? Boolean == true) {
                                TikTokDialogActivity.start(this, "template")
                            } else {
                                ShopActivity.start(
                                    this,
                                    "android_ss_internal",
                                    "${packTemplate.title}_${packTemplate.id}"
                                )
                            }
                            hideWaitDialog()

                            return
                        }
                    }
                }
            }

            Analytic
                .EventBuilder("otherPhoto")
                .set("action", "save")
                .send()

            // The editable sticker is saved before any pack is chosen, so both branches below work
            // from the same rendered result.
            RenderOld.getInstance().saveEditableSticker()

            val defaultInstance = Realm.getDefaultInstance()

            val packList = defaultInstance.where(StickerPack::class.java).findAll()
            // If the user has no packs yet, a default pack is created and the sticker goes
            // straight into it, with no SaveActivity step.
            if (packList.size == 0) {

                val stickerPackId = createPack(getString(R.string.My_Pack), getString(R.string.Me))

                createStickerInPack(
                    stickerPackId, createStickerModel.stickerEmoji,
                    templatePackId, templateStickerId
                )

                MainActivity.openUserPack(this, stickerPackId)

                finish()

            } else {

                createStickerModel?.let {
                    // The emoji is filled from the template only when init's posted lookup hasn't
                    // already set one, so a user's own choice is kept.
                    if (it.stickerEmoji.isNullOrEmpty()) {
                        val pack = defaultInstance.where(PackTemplate::class.java)
                            .equalTo("id", templatePackId).findFirst()


                        if (pack != null) {
                            val packTemplate = pack.stickers.where().equalTo("id", templateStickerId)
                                .findFirst()
                            packTemplate?.let {
                                if (it.id == templateStickerId) {
                                    createStickerModel.stickerEmoji = it.emoji
                                }
                            }
                        }
                    }
                }


                SaveActivity.startForResult(
                    this, createStickerModel.stickerEmoji!!, templatePackId,
                    templateStickerId
                )
            }
            // The Realm opened above is closed on both branches, and a close failure is only
            // logged.
            try {
                defaultInstance.close()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        } else {

            RenderOld.getInstance().saveCurrentSticker()

            if (TextUtils.isEmpty(createStickerModel.stickerEmoji)) {
                EmojiChangeFragment.showDialog(supportFragmentManager)
            } else {
                saveAndExit()
            }
        }
    }

    /**
     * Render state lives in the singleton, so an error left there is reported again each time the
     * activity starts.
     */
    override fun onStart() {
        super.onStart()
        val state = RenderOld.getInstance().state

        if (state == StateType.ERROR || state == StateType.ERROR_NO_FACE) {
            onRenderError(state)
        }
    }


    /**
     * Template stickers skip outline and erase, and go straight to template editing.
     */
    override fun onStickerCreated() {
        if (templateStickerId != null) {
            navController.navigate(R.id.edit_template_fragment)
        } else {
            val args = Bundle()
            navController.navigate(R.id.add_outline_fragment, args)
        }
        hideWaitDialog()
    }

    /**
     * This is the emoji dialog's callback; the pack and sticker ids it passes are ignored. The
     * chosen emoji, which may be null, is stored and the custom save goes on.
     */
    override fun onUpdateEmoji(newEmoji: String?, packId: String?, stickerId: String?) {
        createStickerModel.stickerEmoji = newEmoji

        saveAndExit()
    }

    /**
     * A null argument leaves the current template id in place rather than clearing it.
     */
    override fun openImage(fileUri: Uri, templatePackId: String?, templateStickerId: String?) {
        sourceUri = fileUri
        templatePackId?.let { this.templatePackId = it }
        templateStickerId?.let { this.templateStickerId = it }

        startCreatingSticker()
    }

    fun saveAndExit() {

        Analytic.EventBuilder("create_customer_emoji")
            .set("source", AnalyticHelper.stickerSource)
            .set("getPhoto", AnalyticHelper.photoSource)
            .set("adjust", AnalyticHelper.usedAdjust)
            .set("shape", AnalyticHelper.shapeName)
            .set("customerEmojiName", createStickerModel.stickerEmoji)
            .send(this)



        // Without a target pack, the flow counts the packs first. Zero packs creates a default
        // one, while one or more hands the choice to SaveActivity.
        if (stickerPackId.isNullOrEmpty()) {

            var packCount = 0
            val defaultInstance = Realm.getDefaultInstance()

            val packList = defaultInstance.where(StickerPack::class.java).findAll()
            packCount = packList.size
            try {
                defaultInstance.close()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }

            if (packCount == 0) {

                // Whether the temporary animation file exists is passed on to createPack for the
                // new pack.
                var success =
                    File(filesDir, "sticker_tmp_animation.webp").exists()

                val stickerPackId =
                    createPack(getString(R.string.My_Pack), getString(R.string.Me), success)

                createStickerInPack(stickerPackId, createStickerModel.stickerEmoji, null, null)

                MainActivity.openUserPack(this, stickerPackId)

                finish()

            } else {

                // A custom sticker may have no emoji yet; SaveActivity then picks a random one.
                SaveActivity.startForResult(
                    this, createStickerModel.stickerEmoji, null,
                    null
                )
            }
        } else {

            createStickerInPack(stickerPackId!!, createStickerModel.stickerEmoji, null, null)

            finish()
        }
    }

    fun showWaitDialog() {
        WaitFragment.showDialog(supportFragmentManager)
    }

    /**
     * The render is reset first, so each new source starts from a clean singleton state. A missing
     * stream or any read error returns silently and leaves the current screen as it is.
     */
    fun startCreatingSticker() {

        RenderOld.getInstance().reset()

        val options = BitmapFactory.Options()
        // The first stream is decoded for bounds only, so the width and height are known without
        // loading the pixels.
        options.inJustDecodeBounds = true

        var orientation: Float? = null


        try {
            var source = FileUtils.getStreamFromUri(this, sourceUri) ?: return

            BitmapFactory.decodeStream(source, null, options)
            source.close()


            // A stream can't be read twice, so a fresh one is opened for the EXIF read.
            source = FileUtils.getStreamFromUri(this, sourceUri) ?: return

            val exif = source.use { ExifInterface(it, ExifInterface.STREAM_TYPE_FULL_IMAGE_DATA) }

            // The image description tag, when it parses as a number, is used as a fractional
            // offset for the square crop below.
            orientation = exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION)?.toFloatOrNull()

            source.close()
        } catch (e: Exception) {
            return
        }


        if (options.outWidth != options.outHeight) { //Не квадратная

            if (orientation == null) {

                //запустить интерфейс вырезки
                val args = Bundle()
                args.putParcelable("fileUri", sourceUri)

                // The crop replaces the graph's empty start screen, so back from it ends the editor.
                navController.navigate(R.id.crop_fragment, args,
                    NavOptions.Builder().setPopUpTo(R.id.create_sticker_start_fragment, true).build())

            } else { //Квадрат со смещением из EXIF
            val mOrientation = orientation

            Thread {
                var result: Bitmap? = null
                try {
                    val source =
                        loadSource(BsApplication.context(), sourceUri)
                    if (source != null) {
                        var w = source.width;
                        var h = source.height
                        var x: Int = 0
                        var y: Int = 0

                        // The square's side is the shorter edge, and the offset is the number
                        // times the longer edge. For a 1200x800 image with 0.1, w = 800 and x =
                        // 120, giving an 800x800 crop at (120, 0).
                        if (w > h) {
                            w = source.height
                            x = (mOrientation!! * source.width).toInt()
                        } else {
                            h = source.width
                            y = (mOrientation!! * source.height).toInt()
                        }
                        result = Bitmap.createBitmap(source, x, y, w, h)
                        // The source is recycled only when it differs from the result, so the
                        // returned bitmap is never freed.
                        if (result != source) {
                            source.recycle()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // The result is posted to the main thread because onCropImage touches
                    // navigation and dialogs. When decoding or cropping fails, result stays null
                    // and nothing is posted.
                    Handler(Looper.getMainLooper()).post { result?.let { onCropImage(it) } }
                }
            }.start()
        }
        } else { //Квадратная

            // A square image needs no crop, so it is loaded on the calling thread and passed on
            // directly.
            val source = loadSource(BsApplication.context(), sourceUri) ?: return

            onCropImage(source)
        }
    }

    companion object {

        /**
         * All four overloads start the activity with the source Uri under "source_uri", which is
         * the extra that init reads first.
         */
        @JvmStatic
        fun start(context: Context, sourceUri: Uri) {

            val intent = Intent(context, CreateStickerActivity::class.java)

            intent.putExtra("source_uri", sourceUri)
            context.startActivity(intent)
        }

        /**
         * With a pack id, saveAndExit adds the custom sticker straight to that pack and then
         * finishes.
         */
        @JvmStatic
        fun start(context: Context, stickerPckId: String, sourceUri: Uri) {

            val intent = Intent(context, CreateStickerActivity::class.java)

            intent.putExtra("source_uri", sourceUri)
            intent.putExtra("sticker_pack_id", stickerPckId)
            context.startActivity(intent)
        }

        /**
         * Besides the pack id, this overload also puts the event string under
         * "event_dialog_sticker".
         */
        @JvmStatic
        fun start(
            context: Context, stickerPckId: String, sourceUri: Uri,
            event: String,
        ) {

            val intent = Intent(context, CreateStickerActivity::class.java)

            intent.putExtra("source_uri", sourceUri)
            intent.putExtra("sticker_pack_id", stickerPckId)
            intent.putExtra(
                "event_dialog_sticker",
                event
            )
            context.startActivity(intent)
        }

        /**
         * Both template ids are needed for the template flow. If either is null, init still starts
         * creation, but onSaveSticker takes the custom path.
         */
        @JvmStatic
        fun start(
            context: Context, templatePackId: String?,
            templateStickerId: String?, sourceUri: Uri,
        ) {

            val intent = Intent(context, CreateStickerActivity::class.java)

            intent.putExtra("source_uri", sourceUri)
            intent.putExtra("template_pack_id", templatePackId)
            intent.putExtra("template_sticker_id", templateStickerId)
            context.startActivity(intent)
        }
    }
}
