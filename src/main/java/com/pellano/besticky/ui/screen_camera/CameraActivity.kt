/*
 * Camera screen that picks its request type from the launching intent, takes gallery picks and
 * either hands them to the sticker editor or returns them to the caller. initType runs from both
 * onCreate and onNewIntent. For CAMERA_ONLY it writes "template_pack_id" and "template_sticker_id"
 * extras into the activity's own intent. The gallery callback and onResume later read those extras
 * back through `intent`. Camera and volume keys are rebroadcast locally instead of handled here.
 * Dialog callbacks from AllowAccessCallback either finish the activity or open permission
 * settings.
 */
package com.pellano.besticky.ui.screen_camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pellano.besticky.BsApplication
import com.pellano.besticky.R
import com.pellano.besticky.analytic.AnalyticHelper
import com.pellano.besticky.database.data.StickerTemplate
import com.pellano.besticky.managers.AppManager
import com.pellano.besticky.ui.dialogs.AllowAccessCallback
import com.pellano.besticky.ui.screen_create_sticker.CreateStickerActivity
import com.pellano.besticky.ui.screen_create_sticker.templates.getTemplates
import com.pellano.besticky.utilities.PermissionHelper
import io.realm.Realm
import io.realm.Sort

/**
 * Delay in milliseconds before onResume applies the immersive system UI flags.
 */
const val IMMERSIVE_FLAG_TIMEOUT = 500L

class CameraActivity : AppCompatActivity(), AllowAccessCallback {

    companion object {
        const val NEED_GALLERY = "need_gallery"

        @JvmStatic
        fun start(context: Context) {
            // The intent has no action, so initType's when falls to its else branch and this
            // launch runs as BESTICKY_REQUEST.
            context.startActivity(Intent(context, CameraActivity::class.java))
        }
    }

    lateinit var container: FrameLayout

    /**
     * Stays CAMERA_ONLY until initType runs; only initType changes it.
     */
    var requestType = CameraRequestType.CAMERA_ONLY
        private set

    /**
     * Registered as a field initializer, so registration happens during construction, before the
     * activity is started.
     */
    val launchGalleryResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // A cancelled pick or a result without a data URI does nothing and leaves the activity
            // open; for PHOTO_REQUEST neither branch below matches, so nothing happens either.
            it.data?.data?.let { result ->
                AnalyticHelper.photoSource = "gallery"
                // Read from the activity's current intent, which initType may have filled with the
                // default template for CAMERA_ONLY.
                val templatePackId = intent?.getStringExtra("template_pack_id")
                val templateStickerId =
                    intent?.getStringExtra("template_sticker_id")
                // BESTICKY_REQUEST hands the picked URI back to the caller with a read grant and
                // both template ids, then closes.
                if (CameraRequestType.BESTICKY_REQUEST == requestType) {
                    setResult(Activity.RESULT_OK, Intent().apply {
                        data = result
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        if (templatePackId != null) {
                            putExtra("template_pack_id", templatePackId)
                        }
                        if (templateStickerId != null) {
                            putExtra("template_sticker_id", templateStickerId)
                        }
                    })
                    finish()
                } else if (CameraRequestType.CAMERA_ONLY == requestType) {
                    CreateStickerActivity.start(this, templatePackId, templateStickerId, result)
                    finish()
                }
            }
        }

    /**
     * Sets requestType from the intent action and, for CAMERA_ONLY, adds default template extras
     * to that same intent object. A null intent gives CAMERA_ONLY without touching templates. An
     * unknown or null action, as from start(), gives BESTICKY_REQUEST.
     */
    fun initType(intent: Intent?) {
        if (intent == null) {
            requestType = CameraRequestType.CAMERA_ONLY
            return
        }

        requestType = when (intent.action) {
            MediaStore.ACTION_IMAGE_CAPTURE -> CameraRequestType.PHOTO_REQUEST
            MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, Intent.ACTION_MAIN -> CameraRequestType.CAMERA_ONLY
            else -> CameraRequestType.BESTICKY_REQUEST
        }

        // Only CAMERA_ONLY starts a session and preselects a template; other types keep whatever
        // template extras the caller sent.
        if (CameraRequestType.CAMERA_ONLY == requestType) {
            AppManager.onStartSession(BsApplication.context())
            // use closes the Realm instance when the block ends, so template and sticker are read
            // only inside it.
            Realm.getDefaultInstance().use { realm ->
                val template = getTemplates(realm).firstOrNull()
                if (template != null) {
                    intent.putExtra("template_pack_id", template.id)
                    // Highest priority first, the same order CameraSickerAdapter shows, so the
                    // preselected sticker is the first one in that list.
                    val sticker = template.stickers.sort(
                        StickerTemplate::priority.name,
                        Sort.DESCENDING
                    ).firstOrNull()
                    if (sticker != null) {
                        intent.putExtra("template_sticker_id", sticker.id)
                    }
                }
            }
        }
    }

    override fun onCancelRequest() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        // Must run before onResume, which reads the extras this call may add.
        initType(intent)
        // Set after setContentView; onResume posts work on it, so it must exist before the first
        // resume.
        container = findViewById(R.id.fragment_container)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            // These four keys are consumed (true is returned), so, for example, volume keys do not
            // change the volume on this screen; listeners get the code through the
            // "key_event_extra" extra.
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_CAMERA,
            KeyEvent.KEYCODE_FOCUS -> {
                val channel = LocalBroadcastManager.getInstance(this)
                channel.sendBroadcast(
                    Intent("key_event_action").apply {
                        putExtra("key_event_extra", keyCode)
                    }
                )
                true
            }
            else -> {
                super.onKeyDown(keyCode, event)
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent comes first so that later reads of `intent`, in onResume and the gallery
        // callback, see this intent and the extras initType adds to it.
        setIntent(intent)
        initType(intent)
    }

    override fun onOpenSettings() {
        PermissionHelper.launchPermissionSettings(this)
    }

    override fun onResume() {
        super.onResume()
        // Immersive mode is not applied to external photo capture requests
        if (CameraRequestType.PHOTO_REQUEST != requestType) {
            // Without a template pack id, for example CAMERA_ONLY when getTemplates returns none,
            // immersive mode is skipped.
            val templatePackId = intent?.getStringExtra("template_pack_id")
            if (templatePackId.isNullOrEmpty()) {
                return
            }
            // Posted on the container so the flags are applied 500 ms after resume rather than
            // immediately.
            container.postDelayed(
                {
                    container.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LOW_PROFILE or
                                View.SYSTEM_UI_FLAG_FULLSCREEN or
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                }, IMMERSIVE_FLAG_TIMEOUT
            )
        }
    }
}
