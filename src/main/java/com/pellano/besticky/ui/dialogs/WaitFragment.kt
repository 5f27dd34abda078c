/*
 * A non-cancelable, titleless popup shown while work runs. showDialog adds it under a fixed tag
 * and returns the instance, or returns null when isFalseStart() reports true. Callers may pass
 * that instance back to hideDialog, or give only the FragmentManager to have it found by tag.
 */
package com.pellano.besticky.ui.dialogs

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.pellano.besticky.R

class WaitFragment : BaseDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.PopupDialogNoBGTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wait, container, false)
    }

    companion object {

        const val WAIT_DIALOG_FRAGMENT = "wait_dialog_fragment"

        @JvmStatic
        fun showDialog(fragmentManager: androidx.fragment.app.FragmentManager): Fragment? {
            if (isFalseStart()) {
                Log.w("TAG", "FALSE START!")
                return null
            }

            return WaitFragment()
                .apply {
                    // With cancelable off, the back button and taps outside cannot close the
                    // popup; it has to be dismissed through code.
                    isCancelable = false
                }
                .also { f ->
                    f.showNowAllowingStateLoss(fragmentManager, WAIT_DIALOG_FRAGMENT)
                }
        }

        @JvmStatic
        fun hideDialog(
            fragmentManager: androidx.fragment.app.FragmentManager,
            fragment: Fragment? = null
        ) {
            // A null instance, such as one returned by a refused showDialog, falls back to lookup
            // by tag. Kotlin resolves this call to the one-argument overload, which needs no
            // default, so it does not recurse.
            if (fragment == null) {
                hideDialog(fragmentManager)
            } else {

                // Same order as in the tag path: postDismiss for a BaseDialogFragment, plain
                // dismissal for other dialogs, and a removal transaction for anything else.
                when (fragment) {
                    is BaseDialogFragment -> {
                        fragment.postDismiss()
                    }
                    is DialogFragment -> {
                        fragment.dismissAllowingStateLoss()
                    }
                    else -> {
                        fragmentManager.beginTransaction().apply {
                            remove(fragment)
                        }.commitAllowingStateLoss()
                    }
                }

            }
        }

        @JvmStatic
        fun hideDialog(fragmentManager: androidx.fragment.app.FragmentManager) {
            val fragment = fragmentManager.findFragmentByTag(WAIT_DIALOG_FRAGMENT) ?: return

            // A tagged fragment that is no longer added is left alone; the path given an explicit
            // instance makes no such check.
            if (!fragment.isAdded) return

            when (fragment) {
                is BaseDialogFragment -> {
                    fragment.postDismiss()
                }
                is DialogFragment -> {
                    fragment.dismissAllowingStateLoss()
                }
                else -> {
                    fragmentManager.beginTransaction().apply {
                        remove(fragment)
                    }.commitAllowingStateLoss()
                }
            }
        }
    }

}
