/*
 * Builds a toolbar that edits a sticker outline through two panels: a seek bar for border size and
 * a color list, with two buttons that swap which panel is shown. User changes are forwarded to
 * onOutlineToolbarListener, and nothing else happens to them here. Button taps and the end of a
 * drag send a "pattern_tap" analytics event that reads the current border size and color from the
 * RenderOld singleton. initValues pushes existing values into both panels without calling the
 * listener back. Seek-bar drags also give a short haptic pulse, limited to one every 750 ms
 * through nowTime.
 */
package com.pellano.besticky.ui.screen_create_sticker.outline

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.AttributeSet
import android.view.View
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.pellano.besticky.R
import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.render.RenderOld
import com.pellano.besticky.ui.screen_create_sticker.text.ColorAdapter
import com.pellano.besticky.ui.widgets.BottomBarButtonView
import com.pellano.besticky.utilities.vibrateShortPulse
import com.pellano.besticky.borderColors

import okhttp3.internal.toHexString

class OutlineToolbarView : ConstraintLayout, SeekBar.OnSeekBarChangeListener {

    /**
     * Nullable because getSystemService can return null; it is used for the haptic pulse in
     * onProgressChanged.
     */
    private val vibrator: Vibrator? = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
    lateinit var vibeffect: VibrationEffect
    private val recyclerView: RecyclerView
    private val seekBarContainer: ConstraintLayout
    private val seekBar: SeekBar
    private val progressValueView: TextView
    private val buttonSize: BottomBarButtonView
    private val buttonColor: BottomBarButtonView
    /**
     * Time of the last pulse, or of construction. onProgressChanged compares against it to space
     * out vibrations.
     */
    var nowTime: Long = 0
    /**
     * While null, seek-bar and color changes only update this view's own display.
     */
    var onOutlineToolbarListener: OnOutlineToolbarListener? = null

    constructor(context: Context) : super(context) {

        val view = View.inflate(context, R.layout.view_outline_tool_bar, this)

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            vibeffect = VibrationEffect.createOneShot(50, 128)
        }

        recyclerView = view.findViewById(R.id.recycler_view)
        // Passes the adapter's tap value to the listener unchanged; the toolbar keeps no color
        // state of its own.
        recyclerView.adapter = ColorAdapter(borderColors) {
            onOutlineToolbarListener?.onChangeColor(it)
        }

        seekBarContainer = view.findViewById(R.id.seek_bar_container)
        progressValueView = seekBarContainer.findViewById(R.id.progress_value_view)
        seekBar = seekBarContainer.findViewById(R.id.seek_bar)
        // This view handles the seek bar's callbacks; see onProgressChanged and
        // onStopTrackingTouch.
        seekBar.setOnSeekBarChangeListener(this)

        buttonSize = view.findViewById(R.id.button_size)
        buttonSize.setOnClickListener {
            // The event records the renderer's current border state, not this view's, so it shows
            // what was in effect before the panel switch.
            val renderOld = RenderOld.getInstance()
            Analytic.EventBuilder("pattern_tap")
                .set("patternAll", "width")
                .set("width", renderOld.borderSize)
                .set("color", renderOld.borderColor.toHexString())
                .send()
            showSizePanel()
        }
        buttonColor = view.findViewById(R.id.button_color)
        buttonColor.setOnClickListener {
            val renderOld = RenderOld.getInstance()
            Analytic.EventBuilder("pattern_tap")
                .set("patternAll", "color")
                .set("width", renderOld.borderSize)
                .set("color", renderOld.borderColor.toHexString())
                .send()
            showColorPanel()
        }

        // The size panel is the default until a button is tapped.
        showSizePanel()

        // Starting the clock here means no pulse fires for drags in the first 750 ms after
        // creation.
        nowTime = System.currentTimeMillis()
    }

    /**
     * Repeats the first constructor's setup step for step, so any change must be made in all three
     * constructors.
     */
    constructor(context: Context, attributeSet: AttributeSet) :
            super(context, attributeSet) {
        val view = View.inflate(context, R.layout.view_outline_tool_bar, this)

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            vibeffect = VibrationEffect.createOneShot(50, 128)
        }

        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.adapter = ColorAdapter(borderColors) {
            onOutlineToolbarListener?.onChangeColor(it)
        }

        seekBarContainer = view.findViewById(R.id.seek_bar_container)
        progressValueView = seekBarContainer.findViewById(R.id.progress_value_view)
        seekBar = seekBarContainer.findViewById(R.id.seek_bar)
        seekBar.setOnSeekBarChangeListener(this)

        buttonSize = view.findViewById(R.id.button_size)
        buttonSize.setOnClickListener {
            val renderOld = RenderOld.getInstance()
            Analytic.EventBuilder("pattern_tap")
                .set("patternAll", "width")
                .set("width", renderOld.borderSize)
                .set("color", renderOld.borderColor.toHexString())
                .send()
            showSizePanel()
        }
        buttonColor = view.findViewById(R.id.button_color)
        buttonColor.setOnClickListener {
            val renderOld = RenderOld.getInstance()
            Analytic.EventBuilder("pattern_tap")
                .set("patternAll", "color")
                .set("width", renderOld.borderSize)
                .set("color", renderOld.borderColor.toHexString())
                .send()
            showColorPanel()
        }

        showSizePanel()

        nowTime = System.currentTimeMillis()
    }

    /**
     * Same setup again; keep it in sync with the other two constructors.
     */
    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) :
            super(context, attributeSet, defStyleAttr) {
        val view = View.inflate(context, R.layout.view_outline_tool_bar, this)

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            vibeffect = VibrationEffect.createOneShot(50, 128)
        }

        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.adapter = ColorAdapter(borderColors) {
            onOutlineToolbarListener?.onChangeColor(it)
        }

        seekBarContainer = view.findViewById(R.id.seek_bar_container)
        progressValueView = seekBarContainer.findViewById(R.id.progress_value_view)
        seekBar = seekBarContainer.findViewById(R.id.seek_bar)
        seekBar.setOnSeekBarChangeListener(this)

        buttonSize = view.findViewById(R.id.button_size)
        buttonSize.setOnClickListener {
            val renderOld = RenderOld.getInstance()
            Analytic.EventBuilder("pattern_tap")
                .set("patternAll", "width")
                .set("width", renderOld.borderSize)
                .set("color", renderOld.borderColor.toHexString())
                .send()
            showSizePanel()
        }
        buttonColor = view.findViewById(R.id.button_color)
        buttonColor.setOnClickListener {
            val renderOld = RenderOld.getInstance()
            Analytic.EventBuilder("pattern_tap")
                .set("patternAll", "color")
                .set("width", renderOld.borderSize)
                .set("color", renderOld.borderColor.toHexString())
                .send()
            showColorPanel()
        }

        showSizePanel()

        nowTime = System.currentTimeMillis()
    }

    /**
     * Syncs both panels to existing values. A color missing from borderColors selects position 0.
     * Progress is zero-based, so border size 5 becomes progress 4 and the label shows "5". Setting
     * progress fires onProgressChanged with fromUser false, so the listener is not called back.
     */
    fun initValues(borderColor: Int, borderSize: Int) {
        val colorAdapter = recyclerView.adapter as ColorAdapter
        colorAdapter.selectedPosition = getIndexByColor(borderColor)
        seekBar.progress = borderSize - 1
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        val nowTime2 = System.currentTimeMillis()

        // The label always shows progress + 1, the same size value the listener receives.
        progressValueView.text = "${progress + 1}"
        // Programmatic changes, such as those from initValues, stop here after refreshing the
        // label.
        if (!fromUser) return
        // Throttles haptics only. If nowTime is 1000, an event at 1500 gives no pulse, but one at
        // 1800 pulses and resets nowTime. The size is reported on every event either way.
        if (nowTime2 - nowTime > 750) {
            vibrateShortPulse(vibrator!!)
            nowTime = System.currentTimeMillis()
        }
        onOutlineToolbarListener?.onChangeSize(progress + 1)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    /**
     * Logs once when a drag ends. The width reflects the drag only if the listener has already
     * applied it to RenderOld.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        val renderOld = RenderOld.getInstance()
        Analytic.EventBuilder("pattern_tap")
            .set("patternAll", "width")
            .set("width", renderOld.borderSize)
            .set("color", renderOld.borderColor.toHexString())
            .send()
    }

    /**
     * The two panels are mutually exclusive, and the selected button always matches the visible
     * panel. INVISIBLE rather than GONE keeps the hidden panel's space in the layout.
     */
    fun showColorPanel() {
        buttonSize.isSelected = false
        buttonColor.isSelected = true
        recyclerView.visibility = View.VISIBLE
        seekBarContainer.visibility = View.INVISIBLE

    }

    /**
     * The mirror image of showColorPanel; it is also what the constructors call for the initial
     * state.
     */
    fun showSizePanel() {
        buttonSize.isSelected = true
        buttonColor.isSelected = false
        recyclerView.visibility = View.INVISIBLE
        seekBarContainer.visibility = View.VISIBLE
    }

}
