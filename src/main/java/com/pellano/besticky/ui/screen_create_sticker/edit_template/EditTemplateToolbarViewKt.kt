/*
 * Holds the duration, in milliseconds, of the toolbar's seek bar slide animations.
 */
@file:JvmName("EditTemplateToolbarViewKt")

package com.pellano.besticky.ui.screen_create_sticker.edit_template

const val ANIMATION_DURATION = 500L
