/*
 * Lets the user choose how the sticker's cut-out mask is made from the source bitmap held by
 * RenderOld. The choices are to skip with a blank mask, browse templates, build a mask
 * automatically, or go to the manual or shape mask screens. onViewCreated wires the buttons,
 * toolbar and back press. onStart runs face detection once while faceDetectState is UNDEFINED, and
 * hides its wait dialog by delayed main-thread posts or by extraHandlerForFaceDetect. onClick
 * reads that shared state to block templates when no face was found. onDestroyView undoes the
 * view-bound setup.
 */
package com.pellano.besticky.ui.screen_create_sticker

import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.pellano.besticky.R
import com.pellano.besticky.render.RenderOld
import com.pellano.besticky.ui.dialogs.WaitFragment
import com.pellano.besticky.utilities.PrefUtils
import com.pellano.besticky.utilities.Utilities
import com.pellano.besticky.utilities.resetField

class SelectCuttingFragment : ModuleBaseFragment(), View.OnClickListener {
    /**
     * Scoped to the hosting activity, so faceDetectState and otherLayers are the same object on
     * the screens this fragment navigates to.
     */
    val createStickerModel: CreateStickerViewModel by activityViewModels()
    private lateinit var iconNewTemplates: View
    lateinit var helpMessageView:View;
    /**
     * Carries the delayed dialog-hiding posts from onStart; its queue is cleared in onDestroyView
     * so none of them runs after the view is gone.
     */
    val mainhandler = Handler(Looper.getMainLooper());
    private var onBackCallback: OnBackPressedCallback? = null

    /**
     * Finishes the whole activity rather than popping back a screen; both the toolbar icon and the
     * back press end here.
     */
    fun close() {
        activity?.finish()
    }

    @Suppress("UNUSED_ANONYMOUS_PARAMETER")
    override fun onClick(view: View?) {
        // Clicks are ignored unless the host is CreateStickerActivity, because the error dialog
        // and the automatic mask call both take it.
        val activity = this.activity as? CreateStickerActivity ?: return

        // Returns early when the base-class check with 400 reports that a click is not possible
        // now.
        if (isNotPossibleClick(400)) {
            return
        }
        // Any button tap dismisses the help message first.
        if (helpMessageView.visibility == View.VISIBLE)
            helpMessageView.visibility = View.GONE;

        when (view?.id) {
            R.id.button_skip -> {
                // The new ARGB_8888 bitmap starts fully transparent, so skipping installs an empty
                // 512x512 mask and drops extra layers before the text step.
                RenderOld.getInstance()
                    .setMaskBitmap(
                        Bitmap.createBitmap(
                            512,
                            512,
                            Bitmap.Config.ARGB_8888
                        )
                    )
                createStickerModel.otherLayers.clear()
                findNavController().navigate(
                    SelectCuttingFragmentDirections.actionSelectCuttingToAddText()
                )
            }
            R.id.button_templates -> {
                Log.v("TAG","STATE INFO"+createStickerModel.faceDetectState);
                // Only NO_FACE blocks templates; UNDEFINED and any other state still navigate.
                if (createStickerModel.faceDetectState == CreateStickerViewModel.FaceDetectState.NO_FACE) {
                    Utilities.showErrorDialog(
                        activity,
                        R.string.dialog_message_no_face,
                        false
                    ) { dialog1: DialogInterface?, which: Int -> }
                } else {
                    findNavController().navigate(
                        SelectCuttingFragmentDirections.actionSelectCuttingToTemplates()
                    )
                }
            }
            R.id.button_smart -> {
                // The wait dialog is opened before the automatic mask is built, and this method
                // does not hide it.
                showWaitDialog()
                RenderOld.getInstance().createMask(null, null, activity)
            }
            R.id.button_manual -> {
                findNavController().navigate(
                    SelectCuttingFragmentDirections
                        .actionSelectCuttingToManualMask()
                )
            }
            R.id.button_shapes -> {
                findNavController().navigate(
                    SelectCuttingFragmentDirections
                        .actionSelectCuttingToShapesMask()
                )
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_select_cutting, container, false)
    }

    override fun onDestroyView() {
        // The callback is owned by the fragment's lifecycle, so it is removed here to keep a
        // recreated view from registering a second one.
        onBackCallback?.remove()
        onBackCallback = null
        mainhandler.removeCallbacksAndMessages(null)
        WaitFragment.hideDialog(childFragmentManager)
        // The string arguments must match the field names declared above.
        resetField(this, "helpMessageView")
        resetField(this, "iconNewTemplates")
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        // Detection starts only while the state is UNDEFINED, so returning to this screen after a
        // result does not run it again.
        if (createStickerModel.faceDetectState == CreateStickerViewModel.FaceDetectState.UNDEFINED) {
            WaitFragment.showDialog(childFragmentManager);
            // With no source bitmap there is nothing to detect, so the dialog is hidden, an error
            // toast is shown and the screen backs out.
            if (RenderOld.getInstance().sourceBitmap == null) {
                WaitFragment.hideDialog(childFragmentManager)
                Toast.makeText(requireActivity(), R.string.dialog_message_error_export, Toast.LENGTH_SHORT).show()
                requireActivity().onBackPressed()
                return
            }
            createStickerModel.startDetectingFace(RenderOld.getInstance().sourceBitmap, {newState->
                mainhandler.postDelayed( {
                if (createStickerModel.faceDetectState ==CreateStickerViewModel.FaceDetectState.UNDEFINED)
                        mainhandler.postDelayed( Runnable {
                            if (isAdded) WaitFragment.hideDialog(childFragmentManager)}
                            ,1500)
                else if (isAdded) {
                WaitFragment.hideDialog(childFragmentManager)
                }
                },500)
            }, extraHandlerForFaceDetect)
        }
        // Rechecked on every start, so the new-templates badge follows the preference after
        // returning from other screens.
        iconNewTemplates.isVisible = PrefUtils.isHasNewTemplates(iconNewTemplates.context)
    }




    // Hides the wait dialog when face detection sends message 101
    val extraHandlerForFaceDetect= object : Handler(Looper.getMainLooper()){
        // A second path for closing the dialog, passed to startDetectingFace. Only what == 101 is
        // acted on, and an IllegalStateException from the fragment manager is logged instead of
        // crashing.
        override fun handleMessage(msg: Message) {
            if (msg.what == 101) {
                Log.e("TAG", "We extra close dialog")
                try {
                    WaitFragment.hideDialog(childFragmentManager)
                } catch (e: IllegalStateException) {
                    Log.e("TAG", "HIDE DIALOG ERROR")
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationIcon(R.drawable.ic_close)
            setNavigationOnClickListener { close() }
        }

        view.findViewById<ImageView>(R.id.image)
            .setImageBitmap(RenderOld.getInstance().sourceBitmap)

        view.findViewById<View>(R.id.button_skip).setOnClickListener(this)
        view.findViewById<View>(R.id.button_templates).setOnClickListener(this)
        view.findViewById<View>(R.id.button_smart).setOnClickListener(this)
        view.findViewById<View>(R.id.button_manual).setOnClickListener(this)
        view.findViewById<View>(R.id.button_shapes).setOnClickListener(this)

        iconNewTemplates = view.findViewById(R.id.icon_new_templates)
        helpMessageView = view.findViewById(R.id.help_message_view)

        // Back press closes the activity instead of popping the navigation stack.
        onBackCallback = requireActivity().onBackPressedDispatcher.addCallback(
            this
        ) {
            close()
        }

    }
}
