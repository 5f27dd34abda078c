/*
 * Pixel sizes shared by Render, plus the log tag.
 */
package com.pellano.besticky.render

const val defSize = 568
const val halfDefSize = 284f
const val stickerSize = 512

const val TAG = "Render"
