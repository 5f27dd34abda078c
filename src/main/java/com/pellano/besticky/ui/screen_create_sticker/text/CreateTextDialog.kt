/*
 * Runs a full-screen activity where the user types a sticker text, picks a font and cycles the
 * alignment, then returns those choices to the calling fragment. showDialogWithResult packs an
 * existing layer's values into intent extras, and onCreate loads them into the editor. onClick
 * writes currentFontIndex, currentTextAlign and the text back as the result, using the same extra
 * keys. A new text is marked by layer id 0 and REQUEST_MAKE_TEXT, an edit by the layer's id and
 * REQUEST_EDIT_TEXT.
 */
package com.pellano.besticky.ui.screen_create_sticker.text

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.R
import com.pellano.besticky.fonts
import com.pellano.besticky.render.layers.TextLayer
import com.pellano.besticky.utilities.FontInfo

class CreateTextDialog : AppCompatActivity(), View.OnClickListener {

    companion object {
        const val LAYER_ID = "layer_id"
        const val TEXT = "text"
        const val FONT_INDEX = "font_index"
        const val TEX_ALIGN = "tex_align"

        const val REQUEST_MAKE_TEXT = 1
        const val REQUEST_EDIT_TEXT = 2

        @JvmStatic
        fun showDialogWithResult(fragment: Fragment, textLayer: TextLayer? = null) {
            val activity = fragment.activity ?: return
            val intent = Intent(activity, CreateTextDialog::class.java)

            if (textLayer == null) {
                // For a new text only the id is sent, so onCreate keeps its defaults: font index 0
                // and centered alignment.
                intent.putExtra(LAYER_ID, 0L)
            } else {
                intent.putExtra(LAYER_ID, textLayer.id)
                intent.putExtra(TEXT, textLayer.text)
                intent.putExtra(FONT_INDEX, textLayer.fontIndex)
                intent.putExtra(TEX_ALIGN, textLayer.textAlign)
            }

            fragment.startActivityForResult(intent, if (textLayer == null) REQUEST_MAKE_TEXT else REQUEST_EDIT_TEXT)
        }
    }

    private lateinit var textEdit: EditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var textAlignButton: ImageView
    private lateinit var buttonDone: Button

    private var currentFontIndex = 0
    private var selectedFont: FontInfo = fonts[currentFontIndex]
    private var currentTextAlign = Gravity.CENTER

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dialog_create_text)
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }
        toolbar.setNavigationIcon(R.drawable.ic_close_gray)
        toolbar.setNavigationOnClickListener {
            // Closing this way finishes without setResult, so the caller gets RESULT_CANCELED.
            onBackPressed()
        }
        toolbar.findViewById<View>(R.id.button_done).setOnClickListener(this)

        textAlignButton = findViewById(R.id.text_align_button)
        textAlignButton.setOnClickListener(this)

        buttonDone = findViewById(R.id.button_done)

        textEdit = findViewById(R.id.text_edit)
        // Keeps the done button disabled while the field is empty or whitespace. setText below
        // also triggers this watcher, so loaded text enables the button.
        textEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                buttonDone.isEnabled = !(s == null || s.isBlank())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        findViewById<View>(R.id.root_view).setOnClickListener(this)

        recyclerView = findViewById(R.id.recycler_view)
        // The adapter is built with the default index 0 before the extras are read, so its
        // selection is corrected once they are loaded.
        recyclerView.adapter = FontAdapter(fonts, currentFontIndex) {
            setFont(it)
        }

        val intent = intent

        val text = intent.getStringExtra(CreateTextDialog.TEXT)
        if (!(text == null || text.isBlank())) {
            textEdit.setText(text)
        }

        // When an extra is missing, the default stays in place: 0 for the font index and
        // Gravity.CENTER for the alignment.
        currentFontIndex = intent.getIntExtra(CreateTextDialog.FONT_INDEX, currentFontIndex)
        currentTextAlign = intent.getIntExtra(CreateTextDialog.TEX_ALIGN, currentTextAlign)

        // setFont and setTextAlign both use textEdit, so they must run after the views are looked
        // up. setTextAlign also turns an unknown alignment from the caller into center.
        setFont(currentFontIndex)
        (recyclerView.adapter as FontAdapter).setSelectedPosition(currentFontIndex)
        setTextAlign(currentTextAlign)
    }

    fun setFont(index: Int) {
        currentFontIndex = index
        selectedFont = fonts[index]
        textEdit.typeface = FontManager.getFont(fonts[index])
    }

    fun setTextAlign(align: Int) {
        // The field and the gravity are set before the icon is chosen, and the else branch
        // overrides both. So after any call, currentTextAlign is START, CENTER or END, which the
        // cycle in onClick relies on.
        currentTextAlign = align
        textEdit.gravity = align

        val resource = when(align) {
            Gravity.START -> R.drawable.ic_text_align_left
            Gravity.CENTER -> R.drawable.ic_text_align_center
            Gravity.END -> R.drawable.ic_text_align_right
            else -> {
                // Unknown alignment values fall back to centered text
                currentTextAlign = Gravity.CENTER
                textEdit.gravity = Gravity.CENTER
                R.drawable.ic_text_align_center
            }
        }
        textAlignButton.setImageResource(resource)
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            // A tap on the background commits the text just like the done button does.
            R.id.root_view,
            R.id.button_done -> {
                // With a blank field, the activity stays open and sets no result.
                if (textEdit.text.isBlank())
                    return
                val intent = Intent()
                // The layer id is copied from the starting intent so the caller knows which layer
                // to update; 0 means a new layer.
                intent.putExtra(LAYER_ID, getIntent().getLongExtra(LAYER_ID, 0))
                intent.putExtra(TEXT, textEdit.text.toString())
                intent.putExtra(FONT_INDEX, currentFontIndex)
                intent.putExtra(TEX_ALIGN, currentTextAlign)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            R.id.text_align_button -> {
                // Cycles center -> end -> start -> center
                when(currentTextAlign) {
                    Gravity.END -> {
                        setTextAlign(Gravity.START)
                    }
                    Gravity.START -> {
                        setTextAlign(Gravity.CENTER)
                    }
                    Gravity.CENTER -> {
                        setTextAlign(Gravity.END)
                    }
                }
            }
        }
    }


}
