/*
 * Shows a full-window status dialog that closes itself after a timeout. Its layout, icon, title
 * and message all come from the arguments bundle built in showDialog. onCreateView picks the
 * success or fail layout from the type, and onViewCreated fills in the texts and the connection
 * icon. onStart arms a main-thread timer and onStop cancels it. Because the arguments bundle
 * survives recreation, a recreated dialog shows the same content.
 */
package com.pellano.besticky.ui.dialogs

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.pellano.besticky.R
import kotlin.jvm.JvmStatic

/**
 * MessageFragment is a dialog windows with a message.
 */
class MessageFragment : BaseDialogFragment() {
    companion object {
        /**
         * Tag passed to showAllowingStateLoss; every call of showDialog uses it, whatever the
         * type.
         */
        const val SAVE_END_DIALOG_FRAGMENT = "save_end_dialog_fragment"
        /**
         * Milliseconds before the dialog closes itself, used when no timeout is given or the
         * arguments are missing.
         */
        const val DEFAULT_TIMEOUT = 5000L

        /**
         * Keys of the arguments bundle.
         */
        const val TYPE = "type"
        const val TIMEOUT = "timeout"
        const val TITLE = "title"
        const val MESSAGE = "message"

        /**
         * Any type other than TYPE_SUCCESS gets the fail layout, and TYPE_FAIL_CONNECTION also
         * swaps in the connection icon.
         */
        const val TYPE_FAIL = 0
        const val TYPE_SUCCESS = 1
        const val TYPE_FAIL_CONNECTION = -1

        /**
         * Start a dialog
         *
         *  @param fragmentManager is a FragmentManager
         *  @param type is to select the resource image successful, fail or fail connection
         *  @param title is a title text
         *  @param message is a message text
         *  @param isCancelable allow to cancel the dialog
         *  @param timeout for the dialog
         *
         */
        @JvmStatic
        fun showDialog(
            fragmentManager: FragmentManager,
            type: Int,
            title: String? = null,
            message: String? = null,
            isCancelable: Boolean = true,
            timeout: Long = DEFAULT_TIMEOUT,
        ) {
            val fragment = MessageFragment()
            Bundle().apply {
                putInt(TYPE, type)
                putLong(TIMEOUT, timeout)
                // Title and message are stored only when non-null, so onViewCreated keeps the
                // layout's own texts for any that are missing.
                title?.let {
                    putString(TITLE, title)
                }
                message?.let {
                    putString(MESSAGE, message)
                }
                fragment.arguments = this
            }
            fragment.isCancelable = isCancelable
            fragment.showAllowingStateLoss(fragmentManager, SAVE_END_DIALOG_FRAGMENT)
        }
    }

    // Variables
    private val timerHandler = Handler(Looper.getMainLooper())
    /**
     * Posted to a main-looper handler, so the dismissal runs on the UI thread.
     */
    private val timerTask = Runnable {
        dismissAllowingStateLoss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialog_FullWindow_White)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val arg: Bundle = arguments ?: Bundle.EMPTY
        // A missing bundle or type falls back to TYPE_SUCCESS. Example: type 1 inflates the done
        // layout, while type 0 and type -1 both inflate the fail layout.
        val type: Int = arg.getInt(TYPE, TYPE_SUCCESS)
        return if (type == TYPE_SUCCESS) {
            inflater.inflate(R.layout.fragment_message_done, container, false)
        } else {
            inflater.inflate(R.layout.fragment_message_fail, container, false)
        }
    }

    override fun onStart() {
        super.onStart()
        // Example: showDialog with its defaults stores 5000, so the dialog closes about 5 s after
        // it becomes visible; a timeout of 0 dismisses it on the next main-loop turn.
        val timeout: Long = arguments?.getLong(TIMEOUT, DEFAULT_TIMEOUT) ?: DEFAULT_TIMEOUT
        timerHandler.postDelayed(timerTask, timeout)
    }

    override fun onStop() {
        // Removed before stopping so no dismissal fires while the dialog is hidden; the next
        // onStart posts it again with the full timeout, which restarts the countdown.
        timerHandler.removeCallbacks(timerTask)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val arg = arguments ?: Bundle.EMPTY
        val image: ImageView = view.findViewById(R.id.status_view)
        val title: TextView = view.findViewById(R.id.title)
        val message: TextView = view.findViewById(R.id.message)
        // Only the connection-failure type changes the image; other types keep the icon set in
        // their layout.
        when (arg.getInt(TYPE, TYPE_SUCCESS)) {
            TYPE_FAIL_CONNECTION -> {
                image.setImageResource(R.drawable.ic_connection)
            }
        }
        arg.getString(TITLE, null)?.let {
            title.text = it
        }
        arg.getString(MESSAGE, null)?.let {
            message.text = it
        }
    }
}
