/*
 * Base fragment that throttles clicks through a shared lastClickTime stamp.
 */
package com.pellano.besticky

import androidx.fragment.app.Fragment

abstract class CommonFragment : Fragment() {

    @JvmField
    var lastClickTime: Long = 0

    /**
     * Refuses clicks within clickDelay ms of the last accepted one, and only accepted clicks
     * restamp it: with last 5000 and delay 1000, 5600 is refused and 6000 accepted.
     */
    fun isNotPossibleClick(clickDelay: Int = 1000): Boolean {
        if (System.currentTimeMillis() < lastClickTime + clickDelay) {
            return true
        }
        lastClickTime = System.currentTimeMillis()

        return false
    }

    /**
     * Inverse of isNotPossibleClick over the same stamp.
     */
    fun isPossibleClick(clickDelay: Int = 1000): Boolean {
        if (System.currentTimeMillis() < lastClickTime + clickDelay) {
            return false
        }
        lastClickTime = System.currentTimeMillis()

        return true
    }
}
