/*
 * Lets the user trace a mask by hand over the source bitmap held by the RenderOld singleton, then
 * passes the result on. onViewCreated binds the views, loads the image into ManualMaskView and
 * reacts to its trace callbacks by toggling the help views and the done button. Pressing done
 * writes the mask and its border rectangle back to RenderOld, clears the shared model's extra
 * layers and navigates to the text screen, while reset restores the starting UI. The view fields
 * are lateinit, so they must be bound in onViewCreated before any callback or click touches them.
 */
package com.pellano.besticky.ui.screen_create_sticker

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.activityViewModels
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import com.pellano.besticky.R
import com.pellano.besticky.render.RenderOld
import com.pellano.besticky.ui.screen_create_sticker.manual_mask.ManualMaskView
import com.pellano.besticky.ui.screen_create_sticker.manual_mask.OnManualTraceListener
import com.pellano.besticky.utilities.BitmapUtils
import com.pellano.besticky.utilities.resetField

class ManualMaskFragment : ModuleBaseFragment(), View.OnClickListener {

    /**
     * Scoped to the activity, so this screen and the following screens share the same model.
     */
    val createStickerModel: CreateStickerViewModel by activityViewModels()


    private lateinit var navController: NavController

    private lateinit var manualMaskView: ManualMaskView
    private lateinit var doneButton: Button
    private lateinit var helpTextView: View
    private lateinit var buttonReset: View
    private lateinit var helpMessageView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_manual, container, false)
    }

    override fun onDestroyView() {
        // Fields are cleared by name, so these strings must match the property names
        resetField(this, "doneButton")
        resetField(this, "navController")
        resetField(this, "manualMaskView")
        resetField(this, "helpTextView")
        resetField(this, "buttonReset")
        resetField(this, "helpMessageView")
        super.onDestroyView()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        navController = findNavController()

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_std)
        toolbar.setNavigationOnClickListener { requireActivity()?.onBackPressed() }

        doneButton = view.findViewById(R.id.button_done)
        doneButton.setOnClickListener(this)
        view.findViewById<View>(R.id.button_reset).setOnClickListener(this)

        helpTextView = view.findViewById(R.id.help_text_view)
        buttonReset = view.findViewById(R.id.button_reset)
        helpMessageView = view.findViewById(R.id.help_message_view)
        manualMaskView = view.findViewById(R.id.manual_mask_view)

        // Without a source bitmap, a blank 1x1 ARGB_8888 bitmap is used, so setImage always gets a
        // non-null image.
        val bitmapOld = RenderOld.getInstance().sourceBitmap ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

        manualMaskView.setImage(bitmapOld)
        // Trace flow: start hides the help text and shows reset, stop shows the help message, end
        // enables done and hides the message, and cancel runs the same reset as the button.
        manualMaskView.setManualTraceListener(object : OnManualTraceListener{
            override fun onStartManualTrace() {
                helpTextView.visibility = View.INVISIBLE
                buttonReset.visibility = View.VISIBLE
            }

            override fun onStopManualTrace() {
                helpMessageView.visibility = View.VISIBLE
            }

            override fun onEndManualTrace() {
                doneButton.isEnabled = true
                helpMessageView.visibility = View.GONE
            }

            override fun onCancelManualTrace() {
                reset()
            }
        })
    }

    override fun onClick(v: View?) {

        // Returns early whenever isNotPossibleClick reports true, ignoring the click.
        if (isNotPossibleClick()) return

        when (v?.id) {
            R.id.button_done -> {

                val ren = RenderOld.getInstance()

                // The mask must be stored first, because the next line computes the crop rectangle
                // from ren.maskBitmap.
                ren.maskBitmap = manualMaskView.mask
                ren.manualCropRect = BitmapUtils.findBorder(ren.maskBitmap)

                // Drops any layers left in the shared model before the text screen opens.
                createStickerModel.otherLayers.clear()

                // Tells the destination that the mask came from manual tracing.
                val bundle = Bundle().apply { putBoolean("isManual", true) }
                navController.navigate(R.id.add_text_fragment, bundle)
            }
            R.id.button_reset ->
                reset()
        }
    }

    /**
     * Puts the UI back to its initial state: done disabled, help text visible, reset hidden and
     * the help message gone.
     */
    fun reset() {
        doneButton.isEnabled = false
        manualMaskView.reset()
        manualMaskView.invalidate()
        helpTextView.visibility = View.VISIBLE
        buttonReset.visibility = View.INVISIBLE
        helpMessageView.visibility = View.GONE
    }
}
