/*
 * Lets the user pick one of their sticker packs as the destination for a sticker, then writes the
 * sticker there. onCreate reads the intent extras to choose one of three modes: moving an existing
 * sticker, copying a prepared sticker, or saving the temporary sticker files from the files
 * directory. It then shows a preview for that mode and lists packs newest first through
 * UserPacksAdapter. A pick arrives in onItemClick, which onPackCreatedSuccessful also calls after
 * a pack is made in the dialog; it rejects full packs, runs the helper for the mode, opens the
 * pack in MainActivity and finishes. One Realm instance is held from onCreate until onDestroy
 * closes it.
 */
package com.pellano.besticky.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pellano.besticky.BsApplication
import com.pellano.besticky.R
import com.pellano.besticky.database.data.Sticker
import com.pellano.besticky.database.data.StickerPack
import com.pellano.besticky.database.data.StickerPrepared
import com.pellano.besticky.ui.dialogs.CreatePackFragment
import com.pellano.besticky.ui.dialogs.EmojiChangeFragment
import com.pellano.besticky.ui.dialogs.MessageFragment
import com.pellano.besticky.ui.screen_main.MainActivity
import com.pellano.besticky.ui.screen_main.user_packs.UserPacksAdapter
import com.pellano.besticky.utilities.Emojies
import com.pellano.besticky.utilities.OnItemClickListener
import com.pellano.besticky.utilities.copyPreparedStickerInUserPack
import com.pellano.besticky.utilities.createStickerInPack
import com.pellano.besticky.utilities.moveStickerInPack
import com.pellano.besticky.utilities.resetField

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import java.io.File
import java.util.Random

class SaveActivity : AppCompatActivity(),
        CreatePackFragment.OnCreationPackListener,
        OnItemClickListener,
        EmojiChangeFragment.OnUpdateEmojiListener {

    /**
     * Default Realm opened in onCreate and closed in onDestroy; every query and the emoji
     * transaction in this activity go through it.
     */
    lateinit var realm: Realm

    private lateinit var recyclerView: RecyclerView
    /**
     * Taken from the PREPARED_STICKER_ID extra; a non-empty value selects the copy mode.
     */
    private var preparedStickerId: String? = null
    private var isCopyPreparedSticker = false
    /**
     * Tested before isCopyPreparedSticker in both onCreate and onItemClick, so when both are set
     * the move mode wins.
     */
    private var isMoveSticker = false

    /**
     * Replaces the RESULT_OK that onCreate sets, so a caller using startForResult sees a cancel
     * when the user backs out.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    /**
     * The mode flags are read first because both the preview and the pack list branch on them.
     * RESULT_OK is set at the very end, so the activity reports success by default and only back
     * navigation downgrades it.
     */
    @RequiresApi(Build.VERSION_CODES.P)
    @SuppressLint("WrongThread")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save)

        realm = Realm.getDefaultInstance()
        val toolbarV = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbarV)

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true) // show back button
            it.setDisplayShowTitleEnabled(false)
        }

        toolbarV.setNavigationIcon(R.drawable.ic_arrow_back_std)
        toolbarV.setNavigationOnClickListener { onBackPressed() }

        preparedStickerId = intent.getStringExtra(PREPARED_STICKER_ID)
        // isNullOrEmpty makes a missing extra and an empty one behave the same: neither turns on
        // the copy mode.
        isCopyPreparedSticker = !preparedStickerId.isNullOrEmpty()

        isMoveSticker = intent.getBooleanExtra(MOVE_STICKER, false)

        val imageView = findViewById<ImageView>(R.id.sticker_view)

        if (isMoveSticker) {
            findViewById<TextView>(R.id.header_title).text = getString(R.string.Move_Sticker)
            val parentPackId = intent.getStringExtra(PARENT_PACK_ID)
            val parentStickerId = intent.getStringExtra(PARENT_STICKER_ID)

            val sticker: Sticker? = realm.where(Sticker::class.java).equalTo(
                    "id",
                    parentStickerId
            )
                    .findFirst()

            // The move mode needs PARENT_PACK_ID, because the sticker files live in a folder of
            // the files directory named after the pack id; the non-null assertion throws if the
            // extra is absent.
            val directory = File(this.filesDir, parentPackId!!)
            if (sticker != null) {
                val file = File(directory, sticker.fileNameWEBP)
                // An animated WebP is preferred. On API 28 and up it is decoded with ImageDecoder
                // and started; below that Glide loads it. If the animation file is missing, the
                // static WebP is shown instead.
                if (!TextUtils.isEmpty(sticker.animationWebP)) {
                    val animationFile = File(directory, sticker.animationWebP)
                    if (animationFile.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        val src =
                                ImageDecoder.createSource(animationFile)
                        val idr =
                                ImageDecoder.decodeDrawable(src) as AnimatedImageDrawable
                        imageView.setImageDrawable(idr)
                        idr.start()
                    } else if (animationFile.exists()) {
                        Glide.with(this).load(animationFile).into(imageView)
                    } else {
                        val uri = Uri.fromFile(file)
                        imageView.setImageURI(uri)
                    }
                } else {
                    val uri = Uri.fromFile(file)
                    imageView.setImageURI(uri)
                }
            }
        } else if (isCopyPreparedSticker) {
            // Prepared stickers come from a separate Realm built from
            // BsApplication.configPrepared. use closes it when the block ends, so the preview path
            // is read inside the block. The image is taken from the cache directory at
            // preparedPacks/<id>/<image>.
            val realmPrepared = Realm.getInstance(BsApplication.configPrepared)
            realmPrepared.use {
                val stickerPrepared: StickerPrepared? = realmPrepared.where(StickerPrepared::class.java)
                        .equalTo("id", preparedStickerId)
                        .findFirst()
                if (stickerPrepared != null) {
                    imageView.setImageURI(
                            Uri.fromFile(
                                    File(
                                            this.cacheDir,
                                            "preparedPacks/${stickerPrepared.id}/${stickerPrepared.image}"
                                    )
                            )
                    )
                }
            }
        } else {
            // The new-sticker mode reads fixed file names: the full animation if it exists,
            // otherwise the static sticker_tmp.webp.
            val file = File(filesDir, "sticker_tmp_full_animation.webp")
            if (file.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val src =
                        ImageDecoder.createSource(file)
                val idr =
                        ImageDecoder.decodeDrawable(src) as AnimatedImageDrawable
                imageView.setImageDrawable(idr)
                idr.start()
            } else if (file.exists()) {
                Glide.with(this)
                        .load(file)
                        .into(imageView)
            } else {
                val uri = Uri.fromFile(File(filesDir, "sticker_tmp.webp"))
                imageView.setImageURI(uri)
            }
        }

        findViewById<View>(R.id.button_new_pack).setOnClickListener {
            CreatePackFragment.showCreateDialog(supportFragmentManager)
        }

        val isTablet = resources.getBoolean(R.bool.is_tablet)
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.isNestedScrollingEnabled = true

        // Tablets show the packs in two columns, other devices in one.
        val spanCount = if (isTablet) 2 else 1
        val layoutManager = GridLayoutManager(this, spanCount, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager

        val results: RealmResults<StickerPack>
        var isAnimated = false
        // When moving, the source pack is left out of the targets and its isAnimated flag is
        // passed on. In the other two modes the flag is true exactly when the temporary animation
        // file exists.
        if (isMoveSticker) {
            val parentPackId = intent.getStringExtra(PARENT_PACK_ID)
            val parentPack = realm.where(StickerPack::class.java).equalTo("id", parentPackId)
                    .sort("currentDate", Sort.DESCENDING)
                    .findAll()
            if (!parentPack.isEmpty()) {
                val pack = parentPack[0]
                if (pack != null) {
                    isAnimated = pack.isAnimated
                }
            }

            results = realm.where(StickerPack::class.java)
                    .notEqualTo("id", parentPackId)
                    .sort("currentDate", Sort.DESCENDING)
                    .findAll()
        } else {
            results = realm.where(StickerPack::class.java)
                    .sort("currentDate", Sort.DESCENDING)
                    .findAll()
            isAnimated = File(this.filesDir, "sticker_tmp_full_animation.webp").exists()
        }

        // The adapter receives isAnimated twice: once as a constructor argument and once through
        // its isAnimatedSticker property.
        val adapter = UserPacksAdapter(
                results,
                this,
                true,
                isAnimated
        )
        adapter.isAnimatedSticker = isAnimated
        recyclerView.adapter = adapter

        setResult(Activity.RESULT_OK)
    }

    override fun onDestroy() {
        // Closes the Realm opened in onCreate before the field names are passed to resetField and
        // before the superclass call.
        realm.close()
        resetField(this, "recyclerView")
        resetField(this, "realm")
        super.onDestroy()
    }

    /**
     * The ids "staticpack" and "animatedpack" are checked before any database lookup. Each shows
     * an error dialog and returns, so nothing is written and the activity stays open.
     */
    override fun onItemClick(item_id: String) {
        if (item_id == "staticpack") {
            MessageFragment.showDialog(
                    supportFragmentManager,
                    0,
                    getString(R.string.saving_error),
                    getString(R.string.animated_stickerpacks_only),
                    true,
                    5000
            )
            return
        }
        if (item_id == "animatedpack") {
            MessageFragment.showDialog(
                    supportFragmentManager,
                    0,
                    getString(R.string.saving_error),
                    getString(R.string.static_stickerpack_only),
                    true,
                    5000
            )
            return
        }

        val stickerPack: StickerPack? = realm.where(StickerPack::class.java).equalTo("id", item_id)
                .findFirst()
        // An id with no matching pack is ignored, and the activity stays open.
        if (stickerPack == null) return

        // Packs already holding 29 or more stickers are refused. A pack with 28 stickers is
        // accepted and ends with 29, while one with 29 gets the full-pack dialog.
        if (stickerPack.stickers.size >= 29) {
            MessageFragment.showDialog(
                    supportFragmentManager,
                    0,
                    getString(R.string.Pack_Is_Full),
                    getString(R.string.dialog_message_error_max_limit_stickers)
            )
            return
        }

        // The modes are checked in the same order as in onCreate. Missing move extras become empty
        // strings. The create branch passes the emoji and parent ids exactly as they were set by
        // makeStartIntent.
        if (isMoveSticker) {
            moveStickerInPack(
                    intent.getStringExtra(PARENT_PACK_ID) ?: "",
                    intent.getStringExtra(PARENT_STICKER_ID) ?: "",
                    item_id
            )
        } else if (isCopyPreparedSticker) {
            // The non-null assertion cannot fail here, since isCopyPreparedSticker is only true
            // when preparedStickerId is non-empty.
            copyPreparedStickerInUserPack(
                    item_id,
                    this.preparedStickerId!!
            )
        } else {
            createStickerInPack(
                    item_id,
                    intent.getStringExtra(EMOJI),
                    intent.getStringExtra(PARENT_PACK_ID),
                    intent.getStringExtra(PARENT_STICKER_ID)
            )
        }

        // Only reached after a write helper has run; the chosen pack is opened and this screen
        // closes.
        MainActivity.openUserPack(this, item_id)
        finish()
    }

    /**
     * A pack just made in the dialog becomes the destination at once, so it goes through the same
     * sentinel and size checks as a picked pack.
     */
    override fun onPackCreatedSuccessful(id: String) {
        onItemClick(id)
    }

    override fun onPackEdited(id: String) {}

    /**
     * Both ids are required, and an unknown sticker id returns before any transaction starts. The
     * emoji change and the pack's version stamp are committed in one transaction; if the pack is
     * missing, only the emoji changes.
     */
    override fun onUpdateEmoji(newEmoji: String?, packId: String?, stickerId: String?) {
        if (packId != null && stickerId != null) {
            val sticker: Sticker? = realm.where(Sticker::class.java)
                    .equalTo("id", stickerId).findFirst()
            if (sticker == null) return

            realm.beginTransaction()
            sticker.emoji = newEmoji

            val pack: StickerPack? = realm.where(StickerPack::class.java).equalTo("id", packId)
                    .findFirst()
            // Stamped with the current time in milliseconds as a string, so each edit leaves a
            // different value.
            pack?.imageDataVersion = System.currentTimeMillis().toString()
            realm.commitTransaction()

            MainActivity.openUserPack(this, packId, true)

            finish()
        }
    }

    companion object {
        const val EMOJI = "emoji"
        const val PARENT_PACK_ID = "parent_pack_id"
        const val PARENT_STICKER_ID = "parent_sticker_id"
        const val PREPARED_STICKER_ID = "prepared_sticker_id"
        /**
         * Request code passed by startForResult, used to match the result in the caller's
         * onActivityResult.
         */
        const val REQUEST_CODE = 64243
        const val MOVE_STICKER = "move_sticker"

        /**
         * A null emoji is replaced by a random entry of Emojies.ALL. The parent ids and the move
         * flag are put into the intent even when they are null or false.
         */
        fun makeStartIntent(
                context: Context,
                emoji: String?,
                parentPackId: String?,
                parentStickerId: String?,
                moveSticker: Boolean = false
        ): Intent {
            val intent = Intent(context, SaveActivity::class.java)

            val emojiVal = if (emoji == null) {
                val list = Emojies.ALL
                val random = Random()
                val min = 0
                // Indexes 0..size-1 are drawn. With 10 entries nextInt(10) gives 0..9, so every
                // entry can be chosen. At least one entry is needed, since nextInt requires a
                // positive bound.
                val max = list.size - 1
                list[random.nextInt(max - min + 1) + min]
            } else {
                emoji
            }

            intent.putExtra(EMOJI, emojiVal)
            intent.putExtra(PARENT_PACK_ID, parentPackId)
            intent.putExtra(PARENT_STICKER_ID, parentStickerId)
            intent.putExtra(MOVE_STICKER, moveSticker)

            return intent
        }

        /**
         * Only the prepared id and a false move flag are set, so onCreate enters the copy mode.
         * startActivity is used, so the caller gets no result back.
         */
        fun savePreparedSticker(context: Context, prepared_sticker_id: String?) {
            val intent = Intent(context, SaveActivity::class.java)
            intent.putExtra(PREPARED_STICKER_ID, prepared_sticker_id)
            intent.putExtra(MOVE_STICKER, false)
            context.startActivity(intent)
        }

        /**
         * @param context context to use
         * @param emoji sticker emoji
         * @param parentPackId parentStickerPackID
         * @param parentStickerId parentStickerId
         */
        fun start(
                context: Context,
                emoji: String?,
                parentPackId: String?,
                parentStickerId: String?,
                moveSticker: Boolean = false
        ) {
            // Plain launch with no result expected; the RESULT_OK or RESULT_CANCELED the activity
            // sets is not delivered to the caller.
            context.startActivity(
                    makeStartIntent(
                            context,
                            emoji,
                            parentPackId,
                            parentStickerId,
                            moveSticker
                    )
            )
        }

        fun startForResult(
                activity: Activity,
                emoji: String?,
                parentPackId: String?,
                parentStickerId: String?,
                moveSticker: Boolean = false
        ) {
            // The outcome arrives in the caller's onActivityResult under REQUEST_CODE: RESULT_OK
            // unless the user pressed back.
            activity.startActivityForResult(
                    makeStartIntent(
                            activity,
                            emoji,
                            parentPackId,
                            parentStickerId,
                            moveSticker
                    ),
                    REQUEST_CODE
            )
        }
    }
}
