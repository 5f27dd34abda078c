/*
 * Previews a newly captured photo whose path and crop offset come from the navigation arguments,
 * and lets the user discard it or pass it on. onViewCreated reads the host CameraActivity's
 * request type to choose between the crop overlay and the make-sticker button, and sends back
 * presses to undoExit. The done and make-sticker handlers register the file with the media scanner
 * and wrap it in a content URI. They then start CreateStickerActivity or return the URI as the
 * activity result, and finish the activity. undoExit deletes the file and returns to the camera
 * screen.
 */
package com.pellano.besticky.ui.screen_camera

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.pellano.besticky.BsApplication
import com.pellano.besticky.R
import com.pellano.besticky.analytic.AnalyticHelper
import com.pellano.besticky.ui.screen_create_sticker.CreateStickerActivity
import com.pellano.besticky.ui.widgets.CropView
import com.pellano.besticky.utilities.FileUtils
import java.io.File

class PreviewPhotoFragment : Fragment(), View.OnClickListener {

    private lateinit var navController: NavController
    private var preViewFile: File? = null
    private val args: PreviewPhotoFragmentArgs by navArgs()
    /**
     * Holds CAMERA_ONLY until onViewCreated reads the host activity, and onClick branches on the
     * value set there.
     */
    private var requestType: CameraRequestType = CameraRequestType.CAMERA_ONLY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preViewFile = File(args.filePath)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_preview_photo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navController = findNavController()

        // Any host that is not a CameraActivity, including a null activity, is treated as
        // CAMERA_ONLY.
        requestType = activity.let {
            if (it is CameraActivity) {
                it.requestType
            } else {
                CameraRequestType.CAMERA_ONLY
            }
        }

        val photoView: ImageView = view.findViewById(R.id.photo_view)
        // The file is decoded at full size. decodeFile returns null if it cannot decode the file,
        // which leaves the ImageView empty.
        val bitmap = BitmapFactory.decodeFile(args.filePath)
        photoView.setImageBitmap(bitmap)

        val undoBtn: View = view.findViewById(R.id.undo_button)
        undoBtn.setOnClickListener(this)

        val doneBtn: View = view.findViewById(R.id.done_button)
        doneBtn.setOnClickListener(this)

        val cropView: CropView = view.findViewById(R.id.crop_view)
        val makeStickerBtn: View = view.findViewById(R.id.make_sticker_button)
        // PHOTO_REQUEST hides the crop overlay and offers the make-sticker button. Every other
        // request type shows the crop overlay positioned by the offset argument.
        if (requestType == CameraRequestType.PHOTO_REQUEST) {
            cropView.visibility = View.GONE
            makeStickerBtn.visibility = View.VISIBLE
            makeStickerBtn.setOnClickListener(this)
        } else {
            cropView.offSet = args.offset
            cropView.visibility = View.VISIBLE
            makeStickerBtn.visibility = View.GONE
        }

        // The callback is registered enabled and bound to the view lifecycle, so back presses
        // undo the capture while this view exists.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, true) {
            undoExit()
        }
    }

    override fun onClick(v: View?) {
        // A null view matches no branch, so the click is ignored.
        when (v?.id) {
            R.id.undo_button -> {
                undoExit()
            }
            R.id.done_button -> {
                // Adds the saved file to the media store. The null callback means the scan runs
                // without being awaited.
                MediaScannerConnection.scanFile(BsApplication.context(), arrayOf(args.filePath), arrayOf("image/*"), null)
                activity?.let {
                    val intent: Intent? = it.intent
                    val destinationUri = FileUtils.getUriForFile(it.baseContext, File(args.filePath))
                    AnalyticHelper.photoSource = "camera"
                    val packId = intent?.getStringExtra("template_pack_id")
                    val stickerId = intent?.getStringExtra("template_sticker_id")
                    // CAMERA_ONLY hands the URI straight to CreateStickerActivity together with
                    // any template ids. Other request types return the URI to the caller with a
                    // read grant, adding each template id only when it is present.
                    if (requestType == CameraRequestType.CAMERA_ONLY) {
                        CreateStickerActivity.start(it, packId, stickerId, destinationUri)
                    } else {
                        val resultIntent = Intent()
                        resultIntent.data = destinationUri
                        resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // Inside these let blocks `it` is the id string; at setResult and finish
                        // `it` is the activity again.
                        packId?.let {
                            resultIntent.putExtra("template_pack_id", it)
                        }
                        stickerId?.let {
                            resultIntent.putExtra("template_sticker_id", it)
                        }
                        it.setResult(Activity.RESULT_OK, resultIntent)
                    }
                    it.finish()
                }
            }
            // This button is shown only in PHOTO_REQUEST mode. The handler both sets a result for
            // the caller and starts CreateStickerActivity before finishing.
            R.id.make_sticker_button -> {
                MediaScannerConnection.scanFile(BsApplication.context(), arrayOf(args.filePath), arrayOf("image/*"), null)
                activity?.let {
                    val destinationUri =  FileUtils.getUriForFile(it.baseContext, File(args.filePath))
                    val resultIntent = Intent()
                    resultIntent.data = destinationUri
                    resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    it.setResult(Activity.RESULT_OK, resultIntent)
                    CreateStickerActivity.start(it, destinationUri)
                    it.finish()
                }
            }
        }
    }

    /**
     * The capture is deleted first, then the back stack is popped down to camera_fragment, which
     * stays on top because the pop is not inclusive.
     */
    fun undoExit() {
        File(args.filePath).delete()
        navController.popBackStack(R.id.camera_fragment, false)
    }
}
