/*
 * Base activity that lets a subclass get one image from the camera screen or a document picker. It
 * then hands the returned URI either to a one-shot listener or to the subclass's openImage. The
 * two showSelectSourceDialog overloads choose the delivery mode and show the source dialog. Its
 * callbacks start requestPhoto or requestPhotoFromGallery, and both deliver through
 * launchGetImageResult. Gallery picks check the read-images permission first. After several rapid
 * denials, the code shows a settings dialog instead of prompting again.
 */
package com.pellano.besticky.utilities

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.pellano.besticky.R
import com.pellano.besticky.analytic.AnalyticHelper
import com.pellano.besticky.ui.dialogs.AllowAccessCallback
import com.pellano.besticky.ui.dialogs.AllowAccessFragment
import com.pellano.besticky.ui.dialogs.OnSelectSourceListener
import com.pellano.besticky.ui.dialogs.SelectSourceFragment
import com.pellano.besticky.ui.screen_camera.CameraActivity
import com.pellano.besticky.ui.screen_camera.PermissionsFragment.Companion.READ_IMAGES_PERMISSION
import com.pellano.besticky.ui.screen_camera.PermissionsFragment.Companion.hasPermission
import com.google.firebase.crashlytics.FirebaseCrashlytics

abstract class BaseSelectImageActivity : AppCompatActivity(), OnSelectSourceListener,
    AllowAccessCallback {

    /**
     * The granted flag is ignored. On denial, requestPhotoFromGallery falls back into its
     * permission branch, where the counter and timer decide whether to prompt again.
     */
    private val permissionGalleryResult = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        requestPhotoFromGallery()
    }
    private val launchGetImageResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val listener = openImageListener
        // Both values are read before being reset, so the branch below still sees the mode that
        // was active when the pick started.
        val selectEvent = currentSelectEvent
        openImageListener = null
        currentSelectEvent = ""
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val data: Intent = result.data ?: return@registerForActivityResult
        val uri: Uri = data.data ?: return@registerForActivityResult
        // Extras on the result take priority. A picker result without them falls back to the ids
        // stored by showSelectSourceDialog.
        val templatePackId = data.getStringExtra("template_pack_id") ?: templatePackId
        val templateStickerId = data.getStringExtra("template_sticker_id") ?: templateStickerId
        // Listener mode is one-shot. It is cleared on every result, so a cancelled or empty
        // result does not carry it over to the next pick.
        if (listener != null) {
            listener.onOpenImage(uri, selectEvent)
        } else {
            openImage(uri, templatePackId, templateStickerId)
        }
    }
    var templatePackId: String? = null
    var templateStickerId: String? = null
    private var openImageListener: OnOpenImageListener? = null
    /**
     * Passed to the listener together with the URI; it is empty whenever listener mode is off.
     */
    var currentSelectEvent = ""

    abstract fun openImage(
        fileUri: Uri,
        templatePackId: String? = null,
        templateStickerId: String? = null
    )

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_photo_camera -> {
                requestPhoto()
                return true
            }
            R.id.action_camera_roll -> {
                requestPhotoFromGallery()
                return true
            }
        }
        return false
    }

    override fun onCancelRequest() {

    }

    /**
     * Time of the last permission launch and the number of launches so far. Only this class
     * changes them, and nothing here resets the counter.
     */
    private var requestAccessFilesTime = 0L
    private var requestAccessFilesCounter = 0

    fun requestPhoto(showGallery: Boolean = false) {
        AnalyticHelper.photoSource = "camera"
        // The camera screen gets the current template ids and the gallery flag, and its result
        // comes back through the same launcher.
        launchGetImageResult.launch(Intent(this, CameraActivity::class.java).apply {
            putExtra("template_pack_id", templatePackId)
            putExtra("template_sticker_id", templateStickerId)
            putExtra("need_gallery", showGallery)
        })
    }

    fun requestPhotoFromGallery() {
        val requestTime = System.currentTimeMillis()
        if (!hasPermission(this, READ_IMAGES_PERMISSION)) {
            // Repeated instant denials mean the system no longer shows the prompt, so point to settings
            if (requestTime - requestAccessFilesTime < 300 && requestAccessFilesCounter > 3) {
                // For example, the fifth call checks a counter of 4. If it comes within 300 ms of
                // the fourth launch, 4 > 3 and the settings dialog opens instead of a fifth
                // prompt.
                AllowAccessFragment.showDialog(
                    supportFragmentManager, 2
                )
            } else {
                requestAccessFilesCounter++
                requestAccessFilesTime = System.currentTimeMillis()
                permissionGalleryResult.launch(READ_IMAGES_PERMISSION)
            }
            return
        }
        AnalyticHelper.photoSource = "gallery"
        // The system document picker, limited to openable images with a single selection.
        val intent = Intent().apply {
            type = "image/*"
            action = Intent.ACTION_OPEN_DOCUMENT

            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        }
        try {
            launchGetImageResult.launch(intent)
        } catch (error: ActivityNotFoundException) {
            // No picker is available, so the pick ends here with a toast and a crash report.
            Toast.makeText(this, "Couldn't open any Photo Gallery application", Toast.LENGTH_LONG)
                .show()
            error.printStackTrace()

            FirebaseCrashlytics.getInstance().apply {
                log("couldn't complete ACTION_OPEN_DOCUMENT, no activity found. falling back.")
                recordException(error)
            }
        }
    }

    fun showSelectSourceDialog(
        templatePackId: String? = null,
        templateStickerId: String? = null
    ) {
        // Turns listener mode off, so the result goes to openImage with these ids unless the
        // result carries its own.
        this.templatePackId = templatePackId
        this.templateStickerId = templateStickerId
        openImageListener = null
        currentSelectEvent = ""
        SelectSourceFragment.showDialog(supportFragmentManager)
    }

    fun showSelectSourceDialog(listener: OnOpenImageListener, event: String) {
        // Template ids keep their earlier values and still go to the camera as extras.
        openImageListener = listener
        currentSelectEvent = event
        SelectSourceFragment.showDialog(supportFragmentManager)
    }

    override fun onOpenSettings() {
        PermissionHelper.launchPermissionSettings(this)
    }
}
