@file:JvmName("TabsBarViewKt")

package com.pellano.besticky.ui.screen_main.prepared

/** Colors of the tabs bar as ARGB Int values. */
const val ACTIVE_TEXT_COLOR     = -1
/**
 * Values are negative because an alpha byte of 0xFF sets the sign bit of the Int.
 */
const val INACTIVE_TEXT_COLOR   = -14995656
const val ANIMATED_BUTTON_COLOR = -41814
const val STATIC_BUTTON_COLOR   = -7971586
const val INACTIVE_BUTTON_COLOR = -1249550
