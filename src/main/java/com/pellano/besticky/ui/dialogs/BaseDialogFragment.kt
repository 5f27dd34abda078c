/*
 * Base for full-screen, frameless dialog fragments. It adds show helpers that first remove any
 * fragment under the same tag and then commit allowing state loss. It also adds a delayed dismiss,
 * plus one-second debouncing for clicks (per instance) and for starts (shared by all subclasses).
 */
package com.pellano.besticky.ui.dialogs

import android.os.Bundle

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.pellano.besticky.R

import kotlin.jvm.JvmStatic

abstract class BaseDialogFragment : DialogFragment() {
    protected var lastClickTime: Long = 0
    /**
     * Reading it has a side effect: when it returns false it stamps lastClickTime, which
     * isPossibleClick shares; reads at 0, 500 and 1200 ms give false, true, false.
     */
    val isNotPossibleClick: Boolean
        get() {
            if (System.currentTimeMillis() < lastClickTime + 1000) {
                return true
            }
            lastClickTime = System.currentTimeMillis()
            return false
        }
    val isPossibleClick: Boolean
        get() {
            if (System.currentTimeMillis() < lastClickTime + 1000) {
                return false
            }
            lastClickTime = System.currentTimeMillis()
            return true
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.CustomDialog_FullScreen)
    }

    fun postDismiss() {
        val dialogView = view
        // Dismisses 100 ms later on the view's queue; without a view, or if posting fails, it
        // dismisses at once.
        if (dialogView == null || !dialogView.postDelayed(
                { dismissAllowingStateLoss() },
                100
            )
        ) {
            dismissAllowingStateLoss()
        }
    }

    fun showAllowingStateLoss(manager: FragmentManager, tag: String) {
        val prevFragment = manager.findFragmentByTag(tag)
        val ft = manager.beginTransaction()
        if (prevFragment != null) {
            ft.remove(prevFragment)
        }
        ft.add(this, tag).commitAllowingStateLoss()
    }

    fun showNowAllowingStateLoss(manager: FragmentManager, tag: String) {
        val prevFragment = manager.findFragmentByTag(tag)
        val ft = manager.beginTransaction()
        if (prevFragment != null) {
            ft.remove(prevFragment)
        }
        // Unlike showAllowingStateLoss, the transaction runs synchronously before returning.
        ft.add(this, tag).commitNowAllowingStateLoss()
    }

    companion object {
        private var startTime: Long = 0
        // True when called again within a second of the last accepted start.
        @JvmStatic
        fun isFalseStart(): Boolean {
                if (System.currentTimeMillis() - startTime < 1000) {
                    return true
                }
                startTime = System.currentTimeMillis()
                return false
            }
    }
}
