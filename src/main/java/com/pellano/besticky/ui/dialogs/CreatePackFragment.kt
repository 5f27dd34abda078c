/*
 * Shows a full-window dialog that either creates a new sticker pack or renames an existing one in
 * Realm, depending on the integer stored under TYPE in its arguments (1 creates, 2 edits). The
 * companion helpers build those arguments and show the dialog, and onViewCreated reads them, wires
 * up the toolbar and, in edit mode, fills both fields from the stored pack. One text watcher,
 * shared by both fields, keeps the done button enabled only while neither field is blank. Pressing
 * done runs the create or edit path, reports the pack id to the listener found on attach, and then
 * dismisses the dialog. The keyboard is requested once on start and again after a delay on resume.
 */
package com.pellano.besticky.ui.dialogs

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.pellano.besticky.R
import com.pellano.besticky.database.data.StickerPack
import com.pellano.besticky.utilities.createPack
import com.pellano.besticky.utilities.resetField

import io.realm.Realm

class CreatePackFragment : BaseDialogFragment() {
	/**
	 * Set in onAttach and cleared in onDetach, so the safe calls drop any callback made while the
	 * dialog is detached.
	 */
	var listener: OnCreationPackListener? = null
	private lateinit var packNameEditView: EditText
	private lateinit var authorNameEditView: EditText
	private lateinit var buttonDone: Button
	/**
	 * 1 means create and 2 means edit; the value from the arguments replaces this default in
	 * onViewCreated.
	 */
	private var type = 1
	private var packId: String? = null

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// The parent fragment takes precedence, and the activity is used only when the parent does
		// not implement the interface.
		listener = parentFragment as? OnCreationPackListener
		if (listener == null) {
			listener = activity as? OnCreationPackListener
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialog_FullWindow_Yellow)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
	                          savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_create_pack, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Bundle.EMPTY lets the defaults apply when no arguments were set, which gives type 1 and
		// no pack id.
		val args = arguments ?: Bundle.EMPTY
		type = args.getInt(TYPE, 1)
		packId = args.getString("sticker_pack_id", null)

		val toolbar = view.findViewById(R.id.toolbar) as Toolbar
		toolbar.setNavigationIcon(R.drawable.ic_close)
		toolbar.setNavigationOnClickListener {
			dismissAllowingStateLoss()
		}
		buttonDone = toolbar.findViewById(R.id.button_done) as Button
		// Starts disabled because both fields start empty, and only the text watcher enables it.
		buttonDone.isEnabled = false

		buttonDone.setOnClickListener {
			// Any type other than 1 or 2 saves nothing, but the dialog still dismisses.
			when {
				type == 1 -> {
					doneCreatePack()
				}
				type == 2 -> {
					doneEditPack()
				}
			}
			dismissAllowingStateLoss()
		}

		val headerTitle = view.findViewById(R.id.header_title_view) as TextView
		headerTitle.text = when (type) {
			1 -> {
				getString(R.string.New_Pack)
			}
			2 -> {
				getString(R.string.Edit_pack)
			}
			else -> {
				getString(R.string.New_Pack)
			}
		}
		packNameEditView = view.findViewById(R.id.pack_name_edit_view) as EditText
		authorNameEditView = view.findViewById(R.id.author_name_edit_view) as EditText

		// Both fields share one watcher, so an edit to either field re-checks both for the button
		// state.
		packNameEditView.addTextChangedListener(textChangedListener)
		authorNameEditView.addTextChangedListener(textChangedListener)

		authorNameEditView.setOnEditorActionListener(TextView.OnEditorActionListener setOnEditorActionListener@ { v, actionId, _ ->
			return@setOnEditorActionListener if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
				hideKeyboardFrom(v)
				true
			} else {
				false
			}
		})

		// The elvis return exits onViewCreated itself, since use is inline; a missing pack leaves
		// both fields empty and done disabled.
		if (type == 2 && packId != null) {
			Realm.getDefaultInstance().use { realm ->
				val pack = realm.where(StickerPack::class.java).equalTo("id", packId).findFirst() ?: return
				// setText fires the watcher, so two non-blank stored values enable done, and
				// setSelection moves the cursor to the end.
				packNameEditView.setText(pack.name)
				packNameEditView.setSelection(packNameEditView.length())
				authorNameEditView.setText(pack.publisher)
				authorNameEditView.setSelection(authorNameEditView.length())
			}
		}
	}

	private val textChangedListener: TextWatcher = object : TextWatcher {
		override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
		}

		override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
		}

		override fun afterTextChanged(s: Editable?) {
			// isBlank treats whitespace as empty, so a name of "  " keeps the button disabled.
			val packNameBlank = packNameEditView.text.isBlank()
			val authorBlank = authorNameEditView.text.isBlank()

			buttonDone.isEnabled = !packNameBlank && !authorBlank
		}
	}

	private fun doneCreatePack() {
		val packTitle = packNameEditView.text.toString()
		val packPublisher = authorNameEditView.text.toString()
		// The id returned by createPack is what the listener receives.
		val id = createPack(packTitle, packPublisher)
		listener?.onPackCreatedSuccessful(id)
	}

	private fun doneEditPack() {
		if (packId == null) return
		Realm.getDefaultInstance().use { realm ->
			val pack = realm.where(StickerPack::class.java).equalTo("id", packId).findFirst() ?: return
			val packTitle = packNameEditView.text.toString()
			val packPublisher = authorNameEditView.text.toString()
			// The managed pack may only be changed inside this transaction.
			realm.beginTransaction()
			pack.name = packTitle
			pack.publisher = packPublisher
			// Gets a new value on every edit, for example "1700000000000".
			pack.imageDataVersion = System.currentTimeMillis().toString()
			realm.commitTransaction()
		}
		// packId is non-null here because of the early return at the top.
		listener?.onPackEdited(packId!!)
	}

	override fun onDestroyView() {
		resetField(this, "buttonDone")
		resetField(this, "authorNameEditView")
		resetField(this, "packNameEditView")
		super.onDestroyView()
	}

	override fun onDetach() {
		listener = null
		super.onDetach()
	}

	override fun onStart() {
		super.onStart()
		// Posting waits until the view is attached, so the keyboard request has a window to
		// target.
		packNameEditView.post {
			showKeyboardFor(packNameEditView)
		}
	}

	override fun onResume() {
		super.onResume()
		if (this::packNameEditView.isInitialized) {
			Handler().postDelayed({
				// Checked again because the block runs 750 ms later, when the fields may no longer
				// be set.
				if (!this::packNameEditView.isInitialized) return@postDelayed
				showKeyboardFor(packNameEditView)
			}, 750)
		}
	}

	fun showKeyboardFor(view: View?) {
		view ?: return
		val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
		imm?.showSoftInput(view, 0)
	}

	private fun hideKeyboardFrom(view: View) {
		val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
		imm?.hideSoftInputFromWindow(view.windowToken, 0)
	}

	interface OnCreationPackListener {
		fun onPackCreatedSuccessful(id: String)
		fun onPackEdited(id: String)
	}

	companion object {
		@JvmStatic
		fun showCreateDialog(fragmentManager: FragmentManager) {
			// When this reports true, no dialog is created.
			if (BaseDialogFragment.isFalseStart()) {
				return
			}
			val fragment = CreatePackFragment()
			val args = Bundle()
			args.putInt(TYPE, 1)
			fragment.arguments = args
			fragment.isCancelable = true
			fragment.showAllowingStateLoss(fragmentManager, CREATE_PACK_DIALOG_FRAGMENT)
		}

		@JvmStatic
		fun showEditDialog(fragmentManager: FragmentManager, pack_id: String?) {
			if (BaseDialogFragment.isFalseStart()) {
				return
			}
			val fragment = CreatePackFragment()
			val args = Bundle()
			args.putInt(TYPE, 2)
			// pack_id may be null, in which case the edit title still shows but both prefill and
			// save are skipped.
			args.putString("sticker_pack_id", pack_id)
			fragment.arguments = args
			fragment.isCancelable = true
			fragment.showAllowingStateLoss(fragmentManager, CREATE_PACK_DIALOG_FRAGMENT)
		}
	}
}
