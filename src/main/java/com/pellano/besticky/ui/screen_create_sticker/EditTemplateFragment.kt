/*
 * Screen for adjusting a sticker template. It takes the editable sticker from the RenderOld
 * singleton and hands it, with a fresh HistoryOfEdit, to EditTemplateView. Bottom-toolbar tool and
 * brush events are forwarded into that view. The history reports undo/redo availability through
 * onHistoryState, which toggles the two buttons, and those buttons pull a state from the history
 * and apply it to the view. The get-code button shows a wait dialog, saves into the sticker after
 * a short delay and notifies the host activity.
 */
package com.pellano.besticky.ui.screen_create_sticker

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.activityViewModels

import com.pellano.besticky.R
import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.analytic.sendEventCutBackground
import com.pellano.besticky.render.RenderOld
import com.pellano.besticky.ui.screen_create_sticker.edit_template.EditTemplateToolbarView
import com.pellano.besticky.ui.screen_create_sticker.edit_template.EditTemplateView
import com.pellano.besticky.ui.screen_create_sticker.edit_template.HistoryOfEdit
import com.pellano.besticky.ui.screen_create_sticker.edit_template.OnEditTemplateToolbarListener
import com.pellano.besticky.ui.screen_create_sticker.edit_template.OnHistoryStateListener
import com.pellano.besticky.utilities.OnSaveStickerListener
import com.pellano.besticky.utilities.resetField

import java.util.LinkedList

class EditTemplateFragment : ModuleBaseFragment(), View.OnClickListener, OnEditTemplateToolbarListener,
        OnHistoryStateListener{

    val createStickerModel: CreateStickerViewModel by activityViewModels()
    /**
     * Stays null when the activity does not implement OnSaveStickerListener, in which case a save
     * completes without notifying anyone.
     */
    private var callback:OnSaveStickerListener? = null
    private lateinit var editTemplateView: EditTemplateView
    private lateinit var historyStack: HistoryOfEdit
    /**
     * Tracks the last tool passed to onActivateTool; it starts at MOVE to match the tool set on
     * the view in onViewCreated.
     */
    var modeTool: EditMode = EditMode.MOVE

    private lateinit var buttonUnDo: Button
    private lateinit var buttonReDo: Button
    private lateinit var hintFlip: TextView
    private lateinit var hintMove: TextView

    override fun onAttach(context: Context) {
        super.onAttach(context)
        callback = activity as? OnSaveStickerListener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context:Context = view.context
        historyStack = HistoryOfEdit(context)
        // The listener is attached before the history is handed to the view, so its availability
        // reports reach onHistoryState.
        historyStack.listener = this

        val toolbar: Toolbar = view.findViewById(R.id.toolbar) as Toolbar
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_std)
        toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }

        editTemplateView = view.findViewById(R.id.edit_template_view)
        val buttonGetCode: View = view.findViewById(R.id.button_getcode)
        buttonGetCode.setOnClickListener(this)

        val bottomToolbarView = (view.findViewById(R.id.bottom_toolbar) as EditTemplateToolbarView)
        bottomToolbarView.onEditTemplateToolbarListener = this

        buttonUnDo = view.findViewById(R.id.button_undo)
        buttonUnDo.setOnClickListener(this)

        buttonReDo = view.findViewById(R.id.button_redo)
        buttonReDo.setOnClickListener(this)

        hintFlip = view.findViewById(R.id.hint_flip)
        hintMove = view.findViewById(R.id.hint_move)
        val font = Typeface.createFromAsset(view.context.assets,"fonts/AvenirNext-Medium.ttf")
        hintFlip.typeface = font
        hintMove.typeface = font

        // The screen edits whatever sticker RenderOld currently holds as editable.
        val drawerSticker = RenderOld.getInstance().editableSticker
        editTemplateView.initData(drawerSticker, historyStack)

        // Initial hint visibility mirrors the MOVE branch of onActivateTool.
        hintFlip.visibility = View.GONE
        hintMove.visibility = View.VISIBLE
        editTemplateView.setTool(EditMode.MOVE)


        Log.i("_TAGGG_", "fragment createStickerModel ${createStickerModel.id}")


    }

    override fun onDestroyView() {
        // resetField receives property names as strings, so renaming any of these fields means
        // updating the matching string here.
        historyStack.clear()
        resetField(this, "historyStack")
        resetField(this, "editTemplateView")
        resetField(this, "buttonUnDo")
        resetField(this, "buttonReDo")
        resetField(this, "hintFlip")
        resetField(this, "hintMove")
        super.onDestroyView()
    }

    override fun onDetach() {
        // Dropping the activity reference makes a still-pending delayed save call nothing, because
        // it uses callback?.
        callback = null
        super.onDetach()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_edit_template, container, false)
    }

    override fun onClick(v: View?) {

        if(isNotPossibleClick()) return

        when(v?.id) {
            R.id.button_getcode -> {
                showWaitDialog()
                // The save is posted 100 ms later on the main looper so the wait dialog is shown
                // before the save work runs on that thread.
                Handler(Looper.getMainLooper()).postDelayed({
                    editTemplateView.saveToSticker()
                    sendEventCutBackground()
                    callback?.onSaveSticker()
                }, 100)

               // Presses are joined with a leading comma that substring(1) removes, e.g. undo,
               // undo, redo gives "undo,undo,redo". This is sent at once, before the delayed save,
               // and the list is not cleared, so a second save resends earlier presses.
               if (analyticHistory.isNotEmpty()) {
                   var str = ""
                   analyticHistory.forEach {
                       str += "," + it
                   }
                    Analytic.EventBuilder("template_undo_redo")
                        .set("action" , str.substring(1)).send()
               }

            }
            R.id.button_undo -> {
                // The press is recorded even when there is nothing to undo.
                analyticHistory.addLast("undo")
                // A null state means no earlier step exists, so the view is left as it is.
                val state = historyStack.moveDown() ?: return
                editTemplateView.setState(state)
            }
            R.id.button_redo -> {
                analyticHistory.addLast("redo")
                val state = historyStack.moveUp() ?: return
                editTemplateView.setState(state)
            }
        }
    }

    override fun onActivateTool(tool: EditMode) {

        when(tool) {
            EditMode.MOVE -> {
                hintFlip.visibility = View.GONE
                hintMove.visibility = View.VISIBLE
            }
            EditMode.FLIP -> {
                hintFlip.visibility = View.VISIBLE
                hintMove.visibility = View.GONE
            }
            else -> {
                hintFlip.visibility = View.GONE
                hintMove.visibility = View.GONE
            }
        }

        editTemplateView.setTool(tool)

        // Only ERASE, RESTORE, MOVE and FLIP get names; any other mode is logged as the string
        // "null".
        val strTool =  when(tool) {
            EditMode.ERASE -> {
                "erase"
            }
            EditMode.RESTORE -> {
                "restore"
            }
            EditMode.MOVE -> {
                "move"
            }
            EditMode.FLIP -> {
                "flip"
            }
            else -> "null"
        }
        modeTool = tool

        Analytic.EventBuilder("template_adjust")
                .set("action", strTool)
                .send()
    }

    override fun onStart() {
        super.onStart()
        // Schedules a redraw 200 ms after start and hides any wait dialog left open by a save.
        editTemplateView.postInvalidateDelayed(200)
        hideWaitDialog()
    }
    /**
     * Created with the fragment rather than the view, so recorded presses survive view recreation.
     */
    private val analyticHistory = LinkedList<String>()

    /**
     * moveDown corresponds to undo and moveUp to redo.
     */
    override fun onHistoryState(moveDownPossible: Boolean, moveUpPossible: Boolean) {
        buttonUnDo.isEnabled = moveDownPossible
        buttonReDo.isEnabled = moveUpPossible
    }

    /**
     * The mask is shown only between the start and end of a brush-size change.
     */
    override fun onChangeBrushSizeStart() {
        editTemplateView.showMask(true)
    }

    override fun onChangeBrushSizeEnd() {
        editTemplateView.showMask(false)
    }

    override fun onChangeBrushSize(size: Int) {
        editTemplateView.setBrushSize(size)
    }
}
