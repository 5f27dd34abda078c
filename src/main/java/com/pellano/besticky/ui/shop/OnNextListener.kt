/*
 * Single-method callback that takes no arguments and returns nothing.
 */
package com.pellano.besticky.ui.shop

interface OnNextListener {
        fun next()
    }
