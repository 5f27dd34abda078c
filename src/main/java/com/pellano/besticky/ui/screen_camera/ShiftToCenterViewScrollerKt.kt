/*
 * Holds the time, in milliseconds, that the scroller spends travelling one inch.
 */
@file:JvmName("ShiftToCenterViewScrollerKt")

package com.pellano.besticky.ui.screen_camera

const val MILLISECONDS_PER_INCH: Float = 100f
