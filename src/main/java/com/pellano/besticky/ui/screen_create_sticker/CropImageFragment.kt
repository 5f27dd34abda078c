/*
 * Shows a crop screen for the image at the navigation argument fileUri. The host activity receives
 * the cropped bitmap when it implements OnCropCallback. The image is loaded and handed to
 * CropPathView during view creation. The close icon finishes the whole activity, and so does the
 * back callback once enabled. The back callback and the view reference are released in
 * onDestroyView.
 */
package com.pellano.besticky.ui.screen_create_sticker

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.navArgs
import com.pellano.besticky.BsApplication
import com.pellano.besticky.R
import com.pellano.besticky.render.loadSource
import com.pellano.besticky.ui.widgets.CropPathView
import com.pellano.besticky.utilities.OnCropCallback
import com.pellano.besticky.utilities.resetField

class CropImageFragment : ModuleBaseFragment() {

    lateinit var cropPathView: CropPathView

    var onBackCallback: OnBackPressedCallback? = null

    val args : CropImageFragmentArgs by navArgs()

    private var callback: OnCropCallback? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the activity does not implement OnCropCallback, this is null and the crop button does
        // nothing.
        callback = activity as? OnCropCallback
    }

    override fun onDetach() {
        callback = null
        super.onDetach()
    }

    fun close() {
        activity?.finish()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_dialog_crop, container, false)

    override fun onDestroyView() {
        onBackCallback?.remove()
        onBackCallback = null

        resetField(this, "cropPathView")

        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity()

        view.findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationIcon(R.drawable.ic_close)
            setNavigationOnClickListener { close() }
        }

        cropPathView = view.findViewById(R.id.crop_path_view)

        view.run {
            findViewById<View>(R.id.button_crop)
                .setOnClickListener {
                    // The crop is delivered only when isPossibleClick() from the base fragment
                    // returns true.
                    if (isPossibleClick())
                    callback?.onCropImage(cropPathView.croppedImage)
                }
        }

        // The callback is registered disabled, so it handles no back press until something enables
        // it. It is tied to the view lifecycle and is also removed in onDestroyView.
        onBackCallback = activity.onBackPressedDispatcher.addCallback(viewLifecycleOwner, false) {
            close()
        }

        val fileùri = args.fileUri

        // onViewCreated already runs on the main thread, so this block runs at once and the image
        // loads synchronously on the UI thread.
        activity.runOnUiThread {
            var bitmap: Bitmap? = null

            bitmap = loadSource(BsApplication.context(), fileùri)

            // A null load leaves the crop view empty and shows no error.
            if (bitmap != null)
                try { // on failure show an error and go back
                    if (cropPathView == null) cropPathView = view.findViewById(R.id.crop_path_view)
                    cropPathView.setImage(bitmap)
                } catch (e: Exception) {
                    Toast.makeText(
                        getActivity(),
                        R.string.dialog_message_error_export,
                        Toast.LENGTH_SHORT
                    )
                        .show()

                    // Because onBackCallback is still disabled, this back press falls through to
                    // the dispatcher's other handling rather than to close().
                    activity.onBackPressed()
                }
        }
    }
}
