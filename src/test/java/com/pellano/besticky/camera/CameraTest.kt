/*
 * Drives CameraActivity through Robolectric from each way it is opened: the main screen's camera
 * button, the still-image camera action and image capture requests. It also covers flash and
 * camera switching, volume keys, repeated permission refusals and a permission revoked in the
 * background. Before every test, setUp empties the stores, loads the bundled templates and
 * registers two cameras, and activities are built through build so tearDown can close them.
 * Permission requests are answered by replaying the system's result intent, stills are written
 * through deliverStill, and private Camera2Manager state is read by reflection.
 */
package com.pellano.besticky.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.R
import com.pellano.besticky.allowDialogs
import com.pellano.besticky.emptyStores
import com.pellano.besticky.loader.DataLoader
import com.pellano.besticky.loader.LoaderTemplateContent
import com.pellano.besticky.loader.TaskCallback
import com.pellano.besticky.ui.dialogs.AllowAccessFragment
import com.pellano.besticky.ui.dialogs.WaitFragment
import com.pellano.besticky.ui.screen_camera.CameraActivity
import com.pellano.besticky.ui.screen_camera.StickerCameraFragment
import com.pellano.besticky.ui.screen_create_sticker.CreateStickerActivity
import com.pellano.besticky.ui.screen_main.MainActivity
import com.pellano.besticky.waitUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.io.File
import java.io.FileNotFoundException
import java.time.Duration

/**
 * The camera screen as the app and other apps open it. The device's cameras are Robolectric's
 * camera shadows (a back camera with a flash, and a front one). The host shows no TextureView, so
 * each test hands the preview a SurfaceTexture as the display would; and its capture session takes
 * a still request without delivering a frame, so where a still is needed the test writes it into
 * the file the app asked the camera for and reports it, as the device and Camera2Manager would.
 */
@RunWith(RobolectricTestRunner::class)
class CameraTest {
    /**
     * A getter, so every use reads the application of the running test rather than one kept from
     * an earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val readImages = Manifest.permission.READ_MEDIA_IMAGES
    /**
     * The extra under which the permission request carries the names asked for, and under which
     * answerPermission hands them back.
     */
    private val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"

    @Before
    fun setUp() {
        emptyStores()
        allowDialogs()
        // The tasks list is reached through the class, so it lasts across tests; clearing it lets
        // this test's template load start with no earlier tasks.
        LoaderTemplateContent.tasks.clear()
        // FileProvider keeps each authority's folders for the process, and each test has new ones.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        var loaded = false
        DataLoader.updateTemplatesDb(true, object : TaskCallback {
            override fun onShowProgress() {}
            override fun onProgress(progress: Int) {}
            // Only success sets loaded: an error leaves it false, and the wait below then fails at
            // its 60 s limit.
            override fun onSuccess() { loaded = true }
            override fun onHideProgress() {}
            override fun onError(clearDb: Boolean) {}
        })
        waitUntil("the bundled templates") { loaded }
        val cameras = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Ids 0 and 1 are the back and front cameras; only the back one reports a flash, which the
        // flash test relies on.
        for ((id, facing) in listOf("0" to CameraMetadata.LENS_FACING_BACK, "1" to CameraMetadata.LENS_FACING_FRONT)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraMetadata.LENS_FACING_BACK)
            shadowOf(cameras).addCamera(id, characteristics)
        }
    }

    /**
     * Runs the main looper for ms of its clock; with 0 it runs only what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Activities the test started, closed after it (their receivers outlive them otherwise). */
    private val started = ArrayList<ActivityController<*>>()

    /**
     * Each recorded controller goes through pause, stop and destroy, in the order the activities
     * were built.
     */
    @After
    fun tearDown() = started.forEach { it.pause().stop().destroy() }

    /**
     * setup takes the activity through create, start and resume; the controller is recorded for
     * tearDown.
     */
    private fun <T : Activity> build(type: Class<T>, intent: Intent? = null) =
        Robolectric.buildActivity(type, intent).setup().also { started.add(it) }

    private fun open(intent: Intent) = build(CameraActivity::class.java, intent).get()

    private fun destination(camera: CameraActivity) =
        Navigation.findNavController(camera, R.id.fragment_container).currentDestination!!.id

    /**
     * fragment_container holds the navigation host, whose primary navigation fragment is the
     * destination on screen.
     */
    private fun screen(camera: CameraActivity) = camera.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
        .childFragmentManager.primaryNavigationFragment!!

    /** The camera screen once its preview surface is there, with the camera open on it. */
    private fun cameraScreen(camera: CameraActivity): StickerCameraFragment {
        waitUntil("the camera screen") { destination(camera) == R.id.camera_fragment }
        val screen = screen(camera) as StickerCameraFragment
        val texture = SurfaceTexture(0)
        screen.textureView.setSurfaceTexture(texture)
        // Calling the listener by hand does what the display does when the texture is ready, which
        // lets the app open the camera on it.
        screen.textureView.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, 320, 427)
        // Ready means a capture session exists and no photoFile is set, the state after the camera
        // opens with no still pending.
        waitUntil("the preview session") { captureFile(screen) == null && hasSession(screen) }
        return screen
    }

    /**
     * Reads a private Camera2Manager field by name; a renamed field throws NoSuchFieldException
     * here.
     */
    private fun field(screen: StickerCameraFragment, name: String) =
        Camera2Manager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(screen.camera2Manager)

    private fun hasSession(screen: StickerCameraFragment) = field(screen, "captureSession") != null

    private fun captureFile(screen: StickerCameraFragment) = field(screen, "photoFile") as File?

    /**
     * What the device would do with the still request: a JPEG in the file asked for, reported back
     * after the exposure (the shutter's white flash runs 100 ms after the tap, before a still is in).
     */
    private fun deliverStill(screen: StickerCameraFragment): File {
        // 300 ms of looper time covers the 100 ms shutter flash, so the still request, and with it
        // photoFile, is in place.
        idle(300)
        val file = captureFile(screen)!!
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Reporting the saved file is the step that moves the app on, to the editor, the preview
        // or the caller, depending on how the camera was opened.
        screen.onImageSavedListener.onSaved(file)
        idle()
        return file
    }

    /** The permission the system is asked for on the camera's behalf. */
    private fun asked(camera: CameraActivity): Intent = shadowOf(camera).peekNextStartedActivityForResult().intent

    /** The system's permission screen answers, as the user chose there. */
    private fun answerPermission(camera: CameraActivity, granted: Boolean) {
        // Unlike asked, this takes the request off the queue, so the next call answers the
        // following request.
        val request = shadowOf(camera).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(PERMISSION_NAMES)!!
        // Granting first makes later permission checks in the app agree with the result delivered
        // below.
        if (granted) shadowOf(app).grantPermissions(*names)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result carries one code per name, all granted or all denied.
        shadowOf(camera).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(PERMISSION_NAMES, names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
        idle()
    }

    /**
     * single() fails when more than one permission is asked at once, so tests using it also check
     * that the app asks one at a time.
     */
    private fun askedFor(camera: CameraActivity) = asked(camera).getStringArrayExtra(PERMISSION_NAMES)!!.single()

    @Test
    fun plusCameraEntryAsksPermissionsThenReturnsThePhotoToTheEditor() {
        val main = build(MainActivity::class.java).get()
        main.findViewById<View>(R.id.action_photo_camera).performClick()
        // The request MainActivity started is reused: it opens the camera, and the camera's result
        // is answered for it.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val camera = open(request)
        // With nothing granted, the camera opens on the permissions screen, asking for the camera
        // first and the photos after it.
        assertEquals(R.id.permissions_fragment, destination(camera))
        assertEquals(Manifest.permission.CAMERA, askedFor(camera))
        answerPermission(camera, true)
        assertEquals(readImages, askedFor(camera))
        answerPermission(camera, true)
        val screen = cameraScreen(camera)
        // Taken before the shutter, to compare with what the photo carries.
        val offset = screen.cropView.offSet

        screen.requireView().findViewById<View>(R.id.camera_capture_button).performClick()
        val photo = deliverStill(screen)
        // The crop frame's place goes with the photo, for the editor.
        assertEquals(offset.toString(), ExifInterface(photo.path).getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION))
        assertTrue(camera.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
        val result = shadowOf(camera).resultIntent
        // Handing the camera's result back to MainActivity is what makes it start the editor.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result)
        val editor = shadowOf(app).nextStartedActivity
        assertEquals(CreateStickerActivity::class.java.name, editor.component!!.className)
        val uri = editor.getParcelableExtra<Uri>("source_uri")!!
        // The editor gets a uri for the very bytes written as the still.
        assertArrayEquals(photo.readBytes(), read(uri))
        waitForGalleryCopy(photo)
    }

    /** From Q on the app copies a photo it took into the gallery's DCIM/Camera. */
    private fun waitForGalleryCopy(photo: File) {
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        waitUntil("the gallery copy of ${photo.name}") {
            // Finds the row by the photo's file name; trimEnd('/') accepts DCIM/Camera with or
            // without a trailing slash, and a null read compares unequal to the photo.
            app.contentResolver.query(images, arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH),
                "${MediaStore.MediaColumns.DISPLAY_NAME} = ?", arrayOf(photo.name), null)!!.use {
                // The row can come before the app has written the file: not yet, as no copy.
                it.moveToFirst() && it.getString(1).trimEnd('/') == "DCIM/Camera" &&
                    try { read(Uri.withAppendedPath(images, it.getLong(0).toString())) } catch (e: FileNotFoundException) { null }
                        .contentEquals(photo.readBytes())
            }
        }
    }

    /**
     * Reads the whole content; a null stream fails here through !!.
     */
    private fun read(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    @Test
    fun stillImageCameraOffersTheTemplatesAndOpensTheEditorWithTheChosenOne() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, readImages)
        val camera = open(Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA))
        val screen = cameraScreen(camera)
        val carousel = screen.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(View.VISIBLE, screen.requireView().findViewById<View>(R.id.templates_container).visibility)
        // The carousel holds two templates, from those loaded in setUp.
        assertEquals(2, carousel.adapter!!.itemCount)
        // A second of looper time lets the carousel settle and store its centred template in the
        // activity's intent.
        idle(1000)
        assertEquals("tpl_faces/02", camera.intent.getStringExtra("template_sticker_id"))
        // Tapping the other template centres it, and it becomes the chosen one.
        carousel.getChildAt(1).performClick()
        waitUntil("the other template") { camera.intent.getStringExtra("template_sticker_id") == "tpl_faces/01" }
        waitUntil("its content") { screen.checkContent() }

        screen.requireView().findViewById<View>(R.id.photo_view_button).performClick()
        // The gallery button starts the system document picker for a result.
        val pick = shadowOf(camera).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        val picked = Uri.parse("content://media/external/images/media/7")
        // The picked uri is not read here: the test only checks that it reaches the editor
        // unchanged.
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        val editor = shadowOf(app).nextStartedActivity
        assertEquals(CreateStickerActivity::class.java.name, editor.component!!.className)
        // The pack id is the sticker id up to its slash: tpl_faces/01 gives tpl_faces.
        assertEquals("tpl_faces", editor.getStringExtra("template_pack_id"))
        assertEquals("tpl_faces/01", editor.getStringExtra("template_sticker_id"))
        assertEquals(picked, editor.getParcelableExtra<Uri>("source_uri"))
        assertTrue(camera.isFinishing)
    }

    @Test
    fun imageCaptureRequestPreviewsThePhotoWithUndoAndDoneAndReturnsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, readImages)
        val output = File(app.cacheDir, "caller/out.jpg").apply { parentFile!!.mkdirs() }
        // A capture request with EXTRA_OUTPUT: the still must go to that file, and the screen
        // hides the templates and the gallery button.
        val camera = open(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output)))
        val screen = cameraScreen(camera)
        assertEquals(View.GONE, screen.requireView().findViewById<View>(R.id.templates_container).visibility)
        assertEquals(View.GONE, screen.requireView().findViewById<View>(R.id.photo_view_button).visibility)

        screen.requireView().findViewById<View>(R.id.camera_capture_button).performClick()
        // The file the camera is asked to write is the caller's own output, not one of the app's.
        assertEquals(output, captureFile(screen))
        deliverStill(screen)
        assertEquals(R.id.preview_fragment, destination(camera))
        val preview = screen(camera).requireView()
        assertNotNull((preview.findViewById<ImageView>(R.id.photo_view)).drawable)
        // Undo deletes the taken photo and navigates back to the camera screen.
        preview.findViewById<View>(R.id.undo_button).performClick()
        idle()
        assertFalse(output.exists())
        assertEquals(R.id.camera_fragment, destination(camera))

        // Going back builds a new camera screen, so the preview surface is handed over again and
        // the session awaited.
        val again = cameraScreen(camera)
        again.lastClickTime = 0 // a second later
        again.requireView().findViewById<View>(R.id.camera_capture_button).performClick()
        deliverStill(again)
        screen(camera).requireView().findViewById<View>(R.id.done_button).performClick()
        assertTrue(camera.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
        val uri = shadowOf(camera).resultIntent.data!!
        // The returned data uri reads the same bytes as the caller's output file.
        assertArrayEquals(output.readBytes(), read(uri))
        waitForGalleryCopy(output)
    }

    @Test
    fun switchingCamerasAndCyclingTheFlashOnTheBackOne() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, readImages)
        // Opened for image capture, the camera starts on the front lens, id 1, as the next
        // assertion checks.
        val screen = cameraScreen(open(Intent(MediaStore.ACTION_IMAGE_CAPTURE)))
        val flash = screen.requireView().findViewById<ImageView>(R.id.switch_flash_button)
        fun icon() = shadowOf(flash.drawable).createdFromResId
        fun cameraId() = (field(screen, "cameraDevice") as CameraDevice).id
        assertEquals("1", cameraId())
        // The front camera has no flash: taps leave it off.
        flash.performClick()
        assertEquals(Camera2Helper.FLASH_MODE.OFF, screen.camera2Manager.currentFlashMode)
        assertEquals(R.drawable.ic_camera_flash_off, icon())
        screen.requireView().findViewById<View>(R.id.camera_switch_button).performClick()
        waitUntil("the back camera") { hasSession(screen) }
        assertEquals("0", cameraId())
        // From OFF on the back camera, each tap moves to the next mode, AUTO, TORCH, then OFF
        // again, each with its icon.
        val modes = (1..3).map { flash.performClick(); screen.camera2Manager.currentFlashMode to icon() }
        assertEquals(listOf(Camera2Helper.FLASH_MODE.AUTO to R.drawable.ic_camera_flash_auto,
            Camera2Helper.FLASH_MODE.TORCH to R.drawable.ic_camera_flash_on,
            Camera2Helper.FLASH_MODE.OFF to R.drawable.ic_camera_flash_off), modes)
    }

    @Test
    fun volumeKeysPressTheShutter() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, readImages)
        val camera = open(Intent(MediaStore.ACTION_IMAGE_CAPTURE))
        val screen = cameraScreen(camera)
        // The focus key leaves the shutter alone: no photoFile is set.
        camera.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS))
        idle()
        assertNull(captureFile(screen))
        // Volume down takes a still: photoFile is set, and the wait dialog shows on the camera
        // screen's own fragment manager.
        camera.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        idle()
        assertNotNull(captureFile(screen))
        assertNotNull(screen.childFragmentManager.findFragmentByTag(WaitFragment.WAIT_DIALOG_FRAGMENT))
    }

    @Test
    fun repeatedRefusalsShowTheNoAccessDialog() {
        val controller = build(CameraActivity::class.java, Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA))
        val camera = controller.get()
        fun dialog() = camera.supportFragmentManager.findFragmentByTag(AllowAccessFragment.ALLOW_ACCESS_DIALOG_FRAGMENT)
        // The system stops asking after a few refusals and answers at once; the app then points to the settings.
        repeat(3) { answerPermission(camera, false) }
        // Three refusals still ask the system again, with no dialog.
        assertNull(dialog())
        // The fourth refusal brings up the no-access dialog for the camera.
        answerPermission(camera, false)
        val noCamera = dialog()!!.requireView()
        assertEquals(app.getString(R.string.dialog_access_camera_title), noCamera.findViewById<TextView>(R.id.title).text)
        noCamera.findViewById<View>(R.id.button_open_settings).performClick()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)

        // Back from the settings with the camera allowed, the photos are refused the same way.
        allowDialogs()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Pausing and resuming the activity plays the trip to the settings and back.
        controller.pause().stop().start().resume()
        // Four refusals of the photos permission bring up the same dialog, now titled for photos.
        repeat(4) { answerPermission(camera, false) }
        val noPhotos = dialog()!!.requireView()
        assertEquals(app.getString(R.string.dialog_access_photos_title), noPhotos.findViewById<TextView>(R.id.title).text)
        // Closing this dialog ends the camera instead of opening the settings.
        noPhotos.findViewById<View>(R.id.button_close).performClick()
        assertTrue(camera.isFinishing)
    }

    @Test
    fun closeButtonClosesTheCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, readImages)
        val camera = open(Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA))
        // Close finishes the activity from the camera screen itself.
        cameraScreen(camera).requireView().findViewById<View>(R.id.close_button).performClick()
        assertTrue(camera.isFinishing)
    }

    @Test
    fun aPermissionRevokedWhileAwaySendsTheCameraBackToThePermissionScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, readImages)
        val controller = build(CameraActivity::class.java, Intent(MediaStore.ACTION_IMAGE_CAPTURE))
        cameraScreen(controller.get())
        // The activity is stopped while the photos permission is taken away, as if from the
        // settings.
        controller.pause().stop()
        shadowOf(app).denyPermissions(readImages)
        controller.start().resume()
        idle()
        // On resume, the camera goes back to the permissions screen and asks only for the photos.
        assertEquals(R.id.permissions_fragment, destination(controller.get()))
        assertEquals(readImages, askedFor(controller.get()))
    }
}
