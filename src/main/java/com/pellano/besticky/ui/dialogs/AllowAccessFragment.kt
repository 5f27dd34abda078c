/*
 * Shows a dialog saying camera or photo access is missing, with a close button and an
 * open-settings button. showDialog puts the request type in the arguments and shows the dialog
 * under a fixed tag. hideDialog dismisses whatever fragment holds that tag. The host is reached
 * through a static callback, which onAttach takes from the context and onDetach clears. Cancel and
 * close notify onCancelRequest, and the settings button notifies onOpenSettings.
 */
package com.pellano.besticky.ui.dialogs

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.pellano.besticky.R

import kotlin.jvm.JvmStatic

class AllowAccessFragment : BaseDialogFragment() {
    companion object {
        const val ALLOW_ACCESS_DIALOG_FRAGMENT =
            "allow_access_dialog_fragment"
        const val REQUEST_TYPE = "request_type"

        const val TYPE_CAMERA = 1
        const val TYPE_PHOTOS = 2

        /**
         * Static, so it holds the most recently attached host, and onDetach clears it for every
         * instance.
         */
        @JvmField
        var callback: AllowAccessCallback? = null

        @JvmStatic
        fun showDialog(fragmentManager: FragmentManager, requestType: Int) {
            // Shared one-second guard: a show request within a second of an accepted one, from any
            // subclass of BaseDialogFragment, is dropped.
            if (BaseDialogFragment.isFalseStart()) return

            val fragment = AllowAccessFragment()
            val args = Bundle().apply {
                putInt(REQUEST_TYPE, requestType)
            }
            fragment.arguments = args
            fragment.isCancelable = true
            fragment.showAllowingStateLoss(fragmentManager, ALLOW_ACCESS_DIALOG_FRAGMENT)
        }

        @JvmStatic
        fun hideDialog(fragmentManager: FragmentManager) {
            val fragment =
                fragmentManager.findFragmentByTag(ALLOW_ACCESS_DIALOG_FRAGMENT) ?: return

            // Dialogs built on BaseDialogFragment close via postDismiss; any other fragment under
            // the tag is dismissed or removed directly.
            if (fragment is BaseDialogFragment) {
                fragment.postDismiss()
            } else if (fragment is DialogFragment) {
                fragment.dismissAllowingStateLoss()
            } else {
                fragmentManager.beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss()
            }
        }
    }

    fun close() {
        callback?.onCancelRequest()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A context that does not implement the interface leaves callback null, so the buttons
        // then only dismiss.
        callback = context as? AllowAccessCallback
    }

    override fun onCancel(dialog: DialogInterface) {
        close()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after the base onCreate, so this style replaces the base full-screen one.
        setStyle(STYLE_NO_TITLE, R.style.PopupDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_allow_access, container, false)
    }

    override fun onDetach() {
        callback = null
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val args = arguments
        // An absent key gives TYPE_CAMERA, and absent arguments give TYPE_PHOTOS. Any type other
        // than TYPE_CAMERA shows the photo texts.
        val requestType = args?.getInt(REQUEST_TYPE, TYPE_CAMERA) ?: TYPE_PHOTOS

        val title = view.findViewById<TextView>(R.id.title)
        val message = view.findViewById<TextView>(R.id.message)

        if (requestType == TYPE_CAMERA) {
            title.text = getString(R.string.dialog_access_camera_title)
            message.text = getString(R.string.dialog_access_no_access_camera_message)
        } else {
            title.text = getString(R.string.dialog_access_photos_title)
            message.text = getString(R.string.dialog_access_no_access_photo_message)
        }

        view.findViewById<View>(R.id.button_close).setOnClickListener {
            // Dismissing does not call onCancel, so the cancel notice is sent here explicitly.
            close()
            dismissAllowingStateLoss()
        }

        view.findViewById<View>(R.id.button_open_settings).setOnClickListener {
            callback?.onOpenSettings()
            dismissAllowingStateLoss()
        }
    }
}
