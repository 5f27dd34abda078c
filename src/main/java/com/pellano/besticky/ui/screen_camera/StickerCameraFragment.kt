/*
 * Runs the camera screen: it shows a live preview, takes photos through Camera2Manager and decides
 * what happens to each saved file based on the request type taken from the hosting CameraActivity.
 * onViewCreated wires up the views, an optional sticker carousel built from a Realm PackTemplate,
 * and the camera manager with its listeners; onStart and onStop pass the lifecycle on to the
 * manager and the template loader, and onDestroyView tears everything down and clears the fields.
 * A capture click debounces, checks the template content, shows a wait indicator and passes a
 * target file to takePicture. The save callback writes the crop offset into EXIF, then opens the
 * preview, opens the sticker editor, or returns the URI as the activity result. The activity
 * intent's "template_sticker_id" extra is shared state: the carousel scroll listener rewrites it,
 * and checkContent and the save callback read it.
 */
package com.pellano.besticky.ui.screen_camera

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment.DIRECTORY_DCIM
import android.os.Environment.getExternalStoragePublicDirectory
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.get
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.pellano.besticky.BsApplication
import com.pellano.besticky.BsApplication.Companion.context
import com.pellano.besticky.R
import com.pellano.besticky.analytic.AnalyticHelper
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.camera.AutoFitTextureView
import com.pellano.besticky.camera.Camera2Helper
import com.pellano.besticky.camera.Camera2Manager
import com.pellano.besticky.database.data.PackTemplate
import com.pellano.besticky.database.data.StickerTemplate
import com.pellano.besticky.remote_config.RConfigManager
import com.pellano.besticky.ui.dialogs.MessageFragment
import com.pellano.besticky.ui.dialogs.WaitFragment
import com.pellano.besticky.ui.screen_camera.utils.simulateClick
import com.pellano.besticky.ui.screen_create_sticker.CreateStickerActivity
import com.pellano.besticky.ui.screen_create_sticker.templates.TemplatesLoaderEventReceiver
import com.pellano.besticky.ui.widgets.CropView
import com.pellano.besticky.ui.widgets.WaitView
import com.pellano.besticky.utilities.FileUtils
import com.pellano.besticky.utilities.NetworkStateManager
import com.pellano.besticky.utilities.OrientationListener
import com.pellano.besticky.utilities.OrientationSensor
import com.pellano.besticky.utilities.PrefUtils
import com.pellano.besticky.utilities.ScreenOrientation
import com.pellano.besticky.utilities.dip
import com.pellano.besticky.utilities.resetField
import com.pellano.besticky.utilities.vibrateShortPulse
import io.realm.Realm
import io.realm.Sort
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StickerCameraFragment : Fragment(), View.OnClickListener,
    OrientationListener, Camera2Manager.OnCameraSwitchListener {

    companion object {
        const val TAG = "_StickerCamera_"

        @JvmStatic
        fun newInstance(): StickerCameraFragment {
            val fragment = StickerCameraFragment()
            return fragment
        }

        /**
         * Turns a Surface.ROTATION_* value into a readable label and logs it under TAG; any
         * unknown value is logged as the portrait default.
         */
        fun printSurfaceRotation(tag: String, surfaceOrientation: Int) {
            val rot = if (surfaceOrientation == Surface.ROTATION_0) {
                "0 (PORTRAIT)"
            } else if (surfaceOrientation == Surface.ROTATION_90) {
                "90 (LANDSCAPE)"
            } else if (surfaceOrientation == Surface.ROTATION_180) {
                "180 (REVERSED_PORTRAIT)"
            } else if (surfaceOrientation == Surface.ROTATION_270) {
                "270 (REVERSED_LANDSCAPE)"
            } else {
                "0 (default, PORTRAIT)"
            }
            Log.d(TAG, "$tag Surface.ROTATION: $rot")
        }
    }

    /**
     * Opened in onCreateView and closed in onDestroyView; onViewCreated and checkContent query
     * templates through it while it is open.
     */
    lateinit var realm: Realm
    lateinit var broadcastManager: LocalBroadcastManager

    /**
     * Replaced in onViewCreated by the host's value. It controls which views are shown, which wait
     * UI is used, which file a capture is written to and what the save callback does.
     */
    var requestType: CameraRequestType = CameraRequestType.CAMERA_ONLY

    /**
     * Starts on the front camera and is toggled by the switch button; while it is FRONT, flash
     * clicks are ignored and the flash icon always shows off.
     */
    var cameraType = Camera2Helper.CAMERA_TYPE.FRONT
    /**
     * One debounce time shared by the capture, switch and gallery buttons, so a click within 1000
     * ms of any of them is dropped; for example, capture at t=5000 followed by switch at t=5600
     * does nothing.
     */
    var lastClickTime: Long = 0

    lateinit var thumbnailButton: ImageButton
    lateinit var textureView: AutoFitTextureView
    lateinit var switchFlashButton: ImageView
    lateinit var cameraCaptureButton: ImageButton
    /**
     * Taken from the "template_pack_id" extra; a null value hides the carousel and also makes
     * showWaitView and hideWaitView use the dialog.
     */
    var packId: String? = null
    /**
     * Path resolved from the caller's EXTRA_OUTPUT for PHOTO_REQUEST; when it is not blank, the
     * capture is written there instead of a new file.
     */
    var extFilePath: String? = null
    var waitView: WaitView? = null

    lateinit var navController: NavController

    lateinit var container: ConstraintLayout
    lateinit var recyclerView: RecyclerView
    lateinit var cropView: CropView

    /**
     * Pixel defaults that onViewCreated replaces with dimension resources.
     */
    var thumbnailCornerRadius = 5
    var thumbnailSize = 50

    lateinit var toolBar: View
    lateinit var bottomBar: View

    /**
     * Created on first use, so a context must be attached by then. Above API 30 it comes from
     * VibratorManager; otherwise it uses the older service lookup.
     */
    val vibrator: Vibrator by lazy {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            val mgr = requireContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
            (mgr as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            requireContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    /**
     * Receives the carousel adapter and sticker list in onViewCreated and is started and stopped
     * together with the fragment.
     */
    val contentLoaderEventReceiver = TemplatesLoaderEventReceiver()

    /**
     * Registered for the local "key_event_action" broadcast. Volume up, volume down or the camera
     * key act as a press of the capture button, so the debounce and content check still apply; any
     * other code, including the missing-extra default 0, is ignored.
     */
    val volumeDownReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val keyCode = intent.getIntExtra("key_event_extra", 0)

            if (keyCode != KeyEvent.KEYCODE_VOLUME_UP
                && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                && keyCode != KeyEvent.KEYCODE_CAMERA
            ) return

            // view?. makes a broadcast that arrives after the view is gone do nothing.
            view?.findViewById<ImageButton>(R.id.camera_capture_button)?.simulateClick()
        }
    }

    /**
     * Created in onViewCreated, which must run before onStart calls into it.
     */
    lateinit var camera2Manager: Camera2Manager

    /**
     * Receives each file written by takePicture. A null file means no image, so only the wait
     * indicator is removed.
     */
    val onImageSavedListener: Camera2Manager.OnSavedFileListener =
        Camera2Manager.OnSavedFileListener { file ->

            if (file == null) {
                hideWaitView()
                return@OnSavedFileListener
            }

            // For non-photo requests the crop view offset is stored as text in the EXIF image
            // description (offSet 0.25 becomes "0.25") and also passed on; photo requests pass
            // -1.0f. A failed EXIF write is swallowed and the offset is still used.
            val offsetPosition = if (requestType != CameraRequestType.PHOTO_REQUEST) {
                val offsetPosition = cropView.offSet
                try {
                    val exif = ExifInterface(file.absolutePath)
                    exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, offsetPosition.toString())
                    exif.saveAttributes()
                } catch (e: IOException) {
                }
                offsetPosition
            } else {
                -1.0f
            }

            // From Android Q the capture is also saved to shared storage, off the main thread, once
            // the EXIF offset is in the file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                lifecycleScope.launch(Dispatchers.IO) { saveImageToStorage(file) }
            }

            // A photo request goes to the preview screen with the path and offset, then refreshes
            // the gallery thumbnail on the IO dispatcher.
            if (requestType == CameraRequestType.PHOTO_REQUEST) {
                navController.navigate(
                    StickerCameraFragmentDirections.actionCameraToPreview(
                        file.absolutePath, offsetPosition
                    )
                )

                hideWaitView()

                lifecycleScope.launch(Dispatchers.IO) {
                    setGalleryThumbnail()
                }
            } else {
                // Registers the file with the media scanner so that galleries and the thumbnail
                // query can find it.
                MediaScannerConnection.scanFile(
                    BsApplication.context(),
                    arrayOf(file.absolutePath),
                    arrayOf("image/*"),
                    null
                )
                // Nothing further happens if the fragment is no longer attached to an activity.
                val context = activity ?: return@OnSavedFileListener

                val intentCamera = context.intent
                val uri = FileUtils.getUriForFile(context.baseContext, file)
                // The sticker id can differ from the launch value, because the carousel scroll
                // listener rewrites this extra.
                val packId = intentCamera?.getStringExtra("template_pack_id")
                val stickerId =
                    intentCamera?.getStringExtra("template_sticker_id")

                AnalyticHelper.photoSource = "camera"

                // CAMERA_ONLY opens the sticker editor. Every other type returns the URI as the
                // activity result with a read grant and any template ids. In both cases the
                // activity then finishes.
                if (requestType == CameraRequestType.CAMERA_ONLY) {
                    CreateStickerActivity.start(context, packId, stickerId, uri)
                } else {
                    val resultIntent = Intent().apply {
                        data = uri
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        packId?.let { putExtra("template_pack_id", it) }
                        stickerId?.let {
                            putExtra(
                                "template_sticker_id", it
                            )
                        }
                    }
                    context.setResult(Activity.RESULT_OK, resultIntent)
                }

                hideWaitView()
                context.finish()

            }
        }

    /**
     * Face detection results are ignored.
     */
    val onFaceDetectListener: Camera2Manager.OnCameraFaceDetectListener =
        Camera2Manager.OnCameraFaceDetectListener { _, _ -> }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across configuration changes, so fields such as cameraType and
        // lastClickTime survive while the views are recreated.
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        realm = Realm.getDefaultInstance()
        return inflater.inflate(R.layout.fragment_sticker_camera, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Falls back to CAMERA_ONLY when the host is not a CameraActivity.
        requestType = (activity as? CameraActivity)?.requestType ?: CameraRequestType.CAMERA_ONLY

        // The root layout must be a ConstraintLayout; the cast throws otherwise.
        container = view as ConstraintLayout
        toolBar = view.findViewById(R.id.toolbar)
        bottomBar = view.findViewById(R.id.bottom_bar)
        val galleryButton = view.findViewById<View>(R.id.close_button)
        thumbnailCornerRadius =
            resources.getDimensionPixelSize(R.dimen.camera_thumbnail_corner_radius)
        thumbnailSize = resources.getDimensionPixelSize(R.dimen.camera_thumbnail_size)
        thumbnailButton = view.findViewById(R.id.photo_view_button)
        thumbnailButton.setOnClickListener(this)
        thumbnailButton.visibility =
            if (requestType == CameraRequestType.PHOTO_REQUEST) View.GONE else View.VISIBLE

        broadcastManager = LocalBroadcastManager.getInstance(view.context)
        textureView = view.findViewById(R.id.view_finder)
        val switchCameraButton = view.findViewById<View>(R.id.camera_switch_button)
        switchCameraButton.setOnClickListener(this)

        switchFlashButton = view.findViewById(R.id.switch_flash_button)
        switchFlashButton.setOnClickListener(this)

        cameraCaptureButton = view.findViewById(R.id.camera_capture_button)
        cameraCaptureButton.setOnClickListener(this)

        val pressedDrawable: VectorDrawableCompat? = VectorDrawableCompat.create(
            resources, R.drawable.ic_camera_shutter_pressed, activity?.theme
        )

        val defaultDrawable: VectorDrawableCompat? = VectorDrawableCompat.create(
            resources, R.drawable.ic_camera_shutter, activity?.theme
        )

        // The first matching state wins, so the pressed state must be added before the empty state
        // set, which matches everything.
        val listDrawable = StateListDrawable()
        listDrawable.addState(intArrayOf(android.R.attr.state_pressed), pressedDrawable)
        listDrawable.addState(intArrayOf(), defaultDrawable)

        cameraCaptureButton.setImageDrawable(listDrawable)

        cropView = view.findViewById<CropView>(R.id.crop_view).apply {
            visibility = if (requestType == CameraRequestType.PHOTO_REQUEST) View.GONE else View.VISIBLE
        }

        val carouselParent = view.findViewById<View>(R.id.templates_container)

        val cameraIntent = activity?.intent

        // Only photo requests take a caller-supplied output location; the resolved path is stored
        // as returned.
        if (CameraRequestType.PHOTO_REQUEST == requestType) {
            val outputUri = cameraIntent?.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
            if (outputUri != null) {
                var path = FileUtils.getFilePathFromUri(activity!!.baseContext, outputUri)
                extFilePath = path
            }
        }

        packId = cameraIntent?.getStringExtra("template_pack_id")
        // Without a pack there is no carousel, and a BESTICKY_REQUEST also hides the gallery
        // thumbnail unless "need_gallery" shows it again below.
        if (packId == null) {
            carouselParent.visibility = View.GONE
            if (requestType == CameraRequestType.BESTICKY_REQUEST) {
                thumbnailButton.visibility = View.GONE
            }

        } else {
            // If no pack matches the id, the carousel keeps its layout defaults and the close
            // button is not wired up.
            val packTemplate = realm.where(PackTemplate::class.java)
                .equalTo("id", packId).findFirst()

            if (packTemplate != null) {
                val stickerId =
                    cameraIntent?.getStringExtra("template_sticker_id")
                // Index of the requested sticker in priority-descending order, or 0 if it is not
                // found; with priorities 9, 5 and 1 and the requested sticker at priority 5, the
                // index is 1.
                var stickerIndex = 0
                for ((index, stickerTemplate) in packTemplate.stickers.sort("priority", Sort.DESCENDING)
                    .withIndex()) {
                    if (stickerTemplate.id == stickerId) {
                        stickerIndex = index
                        break
                    }
                }

                carouselParent.visibility = View.VISIBLE
                recyclerView = view.findViewById(R.id.recycler_view)

                val snapHelper = LinearSnapHelper()
                snapHelper.attachToRecyclerView(recyclerView)

                val frameWidth =
                    resources.getDimensionPixelSize(R.dimen.camera_sticker_frame_width)
                // Side padding that lets the first and last frames reach the centre; for a 1080 px
                // screen and a 240 px frame it is (1080 - 240) / 2 = 420.
                val halfDisplayWidth = (resources.displayMetrics.widthPixels - frameWidth) / 2

                val unlockContent = RConfigManager.getUnlockContent()
                val hasInstagramContent: Boolean =
                    unlockContent["instagram"] == true
                val hasTikTokContent: Boolean =
                    unlockContent["tik_tok"] == true

                // For a TikTok pack exactly one of the two remote unlock flags being true selects
                // that single option; every other combination gives (false, false).
                val (showOnlyTikTok, showOnlyInstagram) = when {
                    packTemplate.isTikTok && (!hasInstagramContent) && hasTikTokContent -> Pair(
                        true,
                        false
                    )
                    packTemplate.isTikTok && hasInstagramContent && (!hasTikTokContent) -> Pair(
                        false,
                        true
                    )
                    else -> Pair(false, false)
                }

                val isBothUnlockedLimitReached: Boolean =
                    PrefUtils.hasNoContent(BsApplication.context(), "tik_tok", "instagram")

                // For a paid pack without premium, the list height becomes frameWidth plus 24 dp
                // when no single option applies, or when one does and PrefUtils reports the limit
                // reached; for example, 240 px plus 72 px at density 3 gives 312. Otherwise the
                // layout height is left as it is.
                if (packTemplate.isPaid && !BillingManager.isPremium) {
                    when {
                        showOnlyTikTok && !showOnlyInstagram -> {
                            if (isBothUnlockedLimitReached) {
                                val height: Int = (frameWidth + dip(view.context, 24f)).toInt()
                                recyclerView.layoutParams.height = height
                            }
                        }

                        showOnlyInstagram && !showOnlyTikTok -> {
                            if (isBothUnlockedLimitReached) {
                                val height: Int = (frameWidth + dip(view.context, 24f)).toInt()
                                recyclerView.layoutParams.height = height
                            }
                        }

                        else -> {
                            val height: Int = (frameWidth + dip(view.context, 24f)).toInt()
                            recyclerView.layoutParams.height = height
                        }
                    }
                }

                recyclerView.setPadding(
                    halfDisplayWidth,
                    recyclerView.paddingTop,
                    halfDisplayWidth,
                    recyclerView.paddingBottom
                )

                recyclerView.layoutManager =
                    CustomLinearLayoutManager(view.context, frameWidth)
                recyclerView.adapter = CameraSickerAdapter(
                    packTemplate,
                    frameWidth,
                    object : OnCameraStickerSelectListener {
                        // A tapped frame is scrolled to the centre, and the scroll listener then
                        // records it as the selection.
                        override fun onStickerSelected(item_id: String, position: Int) {
                            recyclerView.smoothScrollToPosition(position)
                        }
                    })
                recyclerView.addOnScrollListener(scrollListener)

                // The first scroll to the requested sticker is delayed 400 ms and posted on the
                // view.
                view.postDelayed({
                    recyclerView.smoothScrollToPosition(stickerIndex)
                }, 400)

                // The unchecked cast matches the adapter type that setData takes; the list passed
                // here is the unsorted sticker list.
                @Suppress("UNCHECKED_CAST")
                val adapter = recyclerView.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
                val stickersList = packTemplate.stickers
                contentLoaderEventReceiver.setData(adapter, stickersList, 0, true)
                galleryButton.visibility = View.VISIBLE
                galleryButton.setOnClickListener(this)
            }
        }

        // The "need_gallery" extra shows the thumbnail even when the checks above hid it.
        if (cameraIntent != null && cameraIntent.getBooleanExtra("need_gallery", false)) {
            thumbnailButton.visibility = View.VISIBLE
        }

        camera2Manager = Camera2Manager(
            BsApplication.context(),
            textureView,
            cameraType,
            this
        )

        camera2Manager.setOnSavedFileListener(onImageSavedListener)
        camera2Manager.setFaceDetectListener(onFaceDetectListener)

        // Preview centring applies only to non-photo requests and runs once the manager reports
        // the preview transformation finished.
        if (requestType != CameraRequestType.PHOTO_REQUEST) {
            camera2Manager.setPreviewTransformationEndListener { moveTextureViewToCenter() }
        }

        // Posted so the flash icon reads the new manager's state after this pass; the thumbnail
        // query runs off the main thread.
        textureView.post {
            updateSwitchFlashButtonIcon()

            lifecycleScope.launch(Dispatchers.IO) {
                setGalleryThumbnail()
            }
        }

        OrientationSensor.addListener(this)

        val responseIntentFilter = IntentFilter().apply { addAction("key_event_action") }
        // Paired with the unregister in onDestroyView.
        broadcastManager.registerReceiver(volumeDownReceiver, responseIntentFilter)

        navController = Navigation.findNavController(requireActivity(), R.id.fragment_container)
    }

    /**
     * When a scroll settles, the child under the RecyclerView's centre point is taken as the
     * selected sticker. A non-blank id is written back into the activity intent for checkContent
     * and the save callback. A short vibration follows each settle that finds a centre child of
     * this holder type, even when the id is blank.
     */
    val scrollListener =
        object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return

                val centerView = recyclerView.findChildViewUnder(
                    recyclerView.width / 2f,
                    recyclerView.height / 2f
                ) ?: return

                val viewHolder =
                    recyclerView.getChildViewHolder(centerView) as CameraStickerViewHolder?
                        ?: return

                val id = viewHolder.stickerId

                if (id.isNotBlank()) {
                    activity?.intent?.putExtra("template_sticker_id", id)
                }
                vibrateShortPulse(vibrator)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = Unit
        }

    /**
     * Returns false with no activity. When a sticker id is set, it returns false if the template
     * is missing or its content is not loaded, and shows the no-internet dialog only while
     * offline. Otherwise it returns true; for example, a loaded template or no id at all gives
     * true.
     */
    fun checkContent(): Boolean {
        val context = activity ?: return false
        val intentCamera = context.intent
        val stickerId =
            intentCamera?.getStringExtra("template_sticker_id")

        if (!stickerId.isNullOrEmpty()) {
            val template =
                realm.where(StickerTemplate::class.java).equalTo("id", stickerId)
                    .findFirst()
            if (template?.isContentLoaded != true) {
                if (!NetworkStateManager.isOnline) {
                    val fragmentManager = context.supportFragmentManager
                    MessageFragment.showDialog(
                        fragmentManager,
                        -1,
                        getString(R.string.dialog_title_no_internet),
                        getString(R.string.dialog_message_no_internet)
                    )
                }
                return false
            }
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        // Each time the fragment resumes without the camera permissions, it navigates to the
        // permissions screen.
        if (!PermissionsFragment.hasPermissions(requireContext())) {
            navController.navigate(
                StickerCameraFragmentDirections.actionCameraToPermissions()
            )
        }
    }

    override fun onStart() {
        super.onStart()
        Log.i(TAG, "StickerCameraFragment: onStart")
        // The camera manager and template loader are started here and stopped in reverse order in
        // onStop.
        camera2Manager.onStart()
        contentLoaderEventReceiver.onStart()
    }

    override fun onStop() {
        contentLoaderEventReceiver.onStop()
        camera2Manager.onStop()
        Log.v(TAG, "StickerCameraFragment: onStop")
        super.onStop()
    }

    override fun onOrientationChange(screenOrientation: ScreenOrientation) {
    }

    @SuppressLint("RestrictedApi")
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.camera_capture_button -> {
                if (System.currentTimeMillis() < lastClickTime + 1000) {
                    return
                }

                lastClickTime = System.currentTimeMillis()

                if (!checkContent()) {
                    return
                }

                showWaitView()

                // Uses the caller's path for a photo request with a non-blank path, and otherwise
                // a fresh file from makePhotoFile.
                val file = if (requestType == CameraRequestType.PHOTO_REQUEST
                    && extFilePath != null && extFilePath!!.isNotBlank()
                ) {
                    File(extFilePath)
                } else {
                    makePhotoFile()
                }

                // The result arrives asynchronously in onImageSavedListener. As a flash effect, a
                // white foreground appears 100 ms later and is removed after another 50 ms.
                camera2Manager.takePicture(file)
                container.postDelayed({
                    container.foreground = ColorDrawable(Color.WHITE)
                    container.postDelayed({ container.foreground = null }, 50)
                }, 100)
            }

            R.id.camera_switch_button -> {
                if (System.currentTimeMillis() < lastClickTime + 1000) {
                    return
                }
                lastClickTime = System.currentTimeMillis()
                cameraType = if (Camera2Helper.CAMERA_TYPE.FRONT == cameraType)
                    Camera2Helper.CAMERA_TYPE.BACK
                else
                    Camera2Helper.CAMERA_TYPE.FRONT
                camera2Manager.switchCameraTo(cameraType)
            }

            R.id.switch_flash_button -> {
                if (Camera2Helper.CAMERA_TYPE.FRONT == cameraType) return

                // Cycles OFF to AUTO to TORCH to OFF; ALWAYS goes to OFF and REDEYE goes to TORCH.
                val flashMode = camera2Manager.currentFlashMode
                val newFlashMode = when (flashMode) {
                    Camera2Helper.FLASH_MODE.AUTO -> Camera2Helper.FLASH_MODE.TORCH
                    Camera2Helper.FLASH_MODE.ALWAYS, Camera2Helper.FLASH_MODE.TORCH -> {
                        Camera2Helper.FLASH_MODE.OFF
                    }

                    Camera2Helper.FLASH_MODE.OFF -> Camera2Helper.FLASH_MODE.AUTO
                    Camera2Helper.FLASH_MODE.REDEYE -> Camera2Helper.FLASH_MODE.TORCH
                }
                camera2Manager.setFlashMode(newFlashMode)
                updateSwitchFlashButtonIcon()
            }

            R.id.photo_view_button -> {
                if (System.currentTimeMillis() < lastClickTime + 1000) {
                    return
                }
                lastClickTime = System.currentTimeMillis()

                if (!checkContent()) return

                ((activity) as? CameraActivity)?.launchGalleryResult?.let {
                    // Create intent to Open Document with the Storage Access Framework
                    val intent =
                        Intent().apply {
                            type = "image/*"
                            action = Intent.ACTION_OPEN_DOCUMENT
                            addCategory(Intent.CATEGORY_OPENABLE)
                            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                        }
                    it.launch(intent)
                }
            }
            R.id.close_button -> {
                activity?.finish()
            }
        }
    }

    /**
     * Photo requests and screens without a pack use a dialog. Otherwise a full-size WaitView is
     * added as the top child, with the dialog as a fallback when the root view is not a ViewGroup.
     */
    fun showWaitView() {
        if (requestType == CameraRequestType.PHOTO_REQUEST || packId.isNullOrEmpty()) {
            WaitFragment.showDialog(childFragmentManager)
        } else {
            val container = (view as? ViewGroup) ?: run {
                WaitFragment.showDialog(childFragmentManager)
                return
            }
            waitView = WaitView(container.context)
            container.addView(
                waitView,
                container.childCount,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
        }
    }

    /**
     * Follows the same conditions as showWaitView, so requestType and packId must not change
     * between showing and hiding. It removes the tracked overlay, or a WaitView found as the top
     * child, and hides the dialog otherwise.
     */
    fun hideWaitView() {
        if (requestType == CameraRequestType.PHOTO_REQUEST || packId.isNullOrEmpty()) {
            WaitFragment.hideDialog(childFragmentManager)
        } else {
            val container = (view as? ViewGroup) ?: run {
                WaitFragment.hideDialog(childFragmentManager)
                return
            }

            if (waitView != null) {
                container.removeView(waitView)
                waitView = null
            } else {
                val child = container.get(container.childCount - 1)
                if (child is WaitView) {
                    container.removeView(child)
                } else {
                    WaitFragment.hideDialog(childFragmentManager)
                }
            }
        }
    }

    /**
     * Unregisters the listeners, stops the camera and closes Realm, then clears the lateinit
     * fields through resetField so the retained instance does not hold on to destroyed views;
     * setGalleryThumbnail checks isInitialized because of this.
     */
    override fun onDestroyView() {
        OrientationSensor.removeListener(this)
        broadcastManager.unregisterReceiver(volumeDownReceiver)
        camera2Manager.onStop()
        realm.close()

        resetField(this, "navController")
        resetField(this, "camera2Manager")
        resetField(this, "textureView")
        resetField(this, "container")
        resetField(this, "switchFlashButton")
        resetField(this, "thumbnailButton")
        resetField(this, "cameraCaptureButton")
        resetField(this, "recyclerView")
        resetField(this, "cropView")
        resetField(this, "toolBar")
        resetField(this, "bottomBar")
        resetField(this, "broadcastManager")
        resetField(this, "realm")
        super.onDestroyView()
    }

    /**
     * The front camera always shows the off icon; for the back camera, TORCH and ALWAYS show on,
     * while AUTO and REDEYE show auto.
     */
    fun updateSwitchFlashButtonIcon() {
        val flashButtonIconRes = when {
            Camera2Helper.CAMERA_TYPE.FRONT == cameraType -> R.drawable.ic_camera_flash_off
            else -> when (camera2Manager.currentFlashMode) {
                Camera2Helper.FLASH_MODE.TORCH, Camera2Helper.FLASH_MODE.ALWAYS -> {
                    R.drawable.ic_camera_flash_on
                }

                Camera2Helper.FLASH_MODE.AUTO -> R.drawable.ic_camera_flash_auto
                Camera2Helper.FLASH_MODE.OFF -> R.drawable.ic_camera_flash_off
                Camera2Helper.FLASH_MODE.REDEYE -> R.drawable.ic_camera_flash_auto
            }
        }
        switchFlashButton.setImageResource(flashButtonIconRes)
    }

    override fun onCameraSwitched(cameraType: Camera2Helper.CAMERA_TYPE) {
        updateSwitchFlashButtonIcon()
    }

    /**
     * Called on the IO dispatcher. It queries MediaStore images newest first, builds a content URI
     * for the first row, and loads it circle-cropped into the button on the main thread through
     * post. Nothing is loaded when there are no images or the query returns null.
     */
    fun setGalleryThumbnail() {
        if (!this::thumbnailButton.isInitialized) return
        // The view fields are cleared in onDestroyView, which may come before the post runs.
        val button = thumbnailButton
        val projection = arrayOf(
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DISPLAY_NAME,
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) MediaStore.MediaColumns.DATE_ADDED else MediaStore.Images.Media.DATE_TAKEN
        )
        // Sorts by the third projection column: DATE_ADDED below Android Q and DATE_TAKEN from Q
        // on.
        val query = "${projection[2]} DESC"

        BsApplication.context().contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, query
        )?.use { cursor ->
            val idColumn: Int = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)

            if (cursor.moveToFirst()) {
                val contentUri: Uri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(idColumn)
                )

                button.post {
                    Glide.with(button)
                        .load(contentUri)
                        .apply(
                            RequestOptions.circleCropTransform()
                        )
                        .into(button)
                }
            }
        }
    }

    /**
     * Centres the preview between the toolbar and bottom bar by translation, moving the crop view
     * by the same amount to keep them aligned. With a toolbar bottom of 150 and a bottom bar top
     * of 1950, the midpoint is 1050; a preview with top 150 and height 1440 has its centre at 870,
     * so both views move down 180.
     */
    fun moveTextureViewToCenter() {
        val availableHeight = bottomBar.top - toolBar.bottom
        val startOffset = availableHeight / 2

        val middlePoint = startOffset + toolBar.bottom

        val finalOffset = middlePoint - (textureView.top + textureView.height / 2)

        textureView.translationY = finalOffset.toFloat()
        cropView.translationY = finalOffset.toFloat()
    }
}

/**
 * Same strings as the literals that volumeDownReceiver uses.
 */
const val KEY_EVENT_ACTION = "key_event_action"

const val KEY_EVENT_EXTRA = "key_event_extra"

/**
 * Below Android Q the file goes in the public DCIM/Camera folder; from Q it goes in the app
 * cache's "photos" folder. The name comes from FileUtils' date string, and any existing file of
 * that name is deleted first.
 */
private fun makePhotoFile(): File {

    var photoDir: File

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        photoDir = File(getExternalStoragePublicDirectory(DIRECTORY_DCIM), "Camera")
    } else {
        photoDir = File(context().cacheDir, "photos")
    }

    FileUtils.mkDirs(photoDir)

    val photoFile =
        File(
            photoDir,
            "IMG_${FileUtils.getDateStringForImgFile()}.jpg"
        )

    if (photoFile.exists())
        photoFile.delete()

    return photoFile
}


/**
 * Copies a captured photo into shared storage. Below Q it writes directly into DCIM/Camera. From Q
 * it inserts a JPEG MediaStore row under DCIM/Camera and writes through the resolver, returning
 * silently if the insert or the stream opening yields null.
 */
private fun saveImageToStorage(photoFile: File) {

    val resolver = context().contentResolver

    val outputStream: OutputStream

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        val directory =
            File(
                getExternalStoragePublicDirectory(DIRECTORY_DCIM).toString() + File.separator + "Camera"
            )

        val file = File(directory, photoFile.name)
        outputStream = FileOutputStream(file)
    } else {

        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, photoFile.name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(
                MediaStore.Images.Media.RELATIVE_PATH,
                "$DIRECTORY_DCIM" + File.separator + "Camera"
            )
        }

        val imageUri: Uri
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            ?: return
        imageUri = uri

        outputStream = resolver.openOutputStream(imageUri) ?: return
    }
    // use closes the stream after the copy, even if copyFile throws.
    outputStream.use { FileUtils.copyFile(photoFile, it) }
}
