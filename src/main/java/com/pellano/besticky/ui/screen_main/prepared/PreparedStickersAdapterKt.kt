/*
 * View type ids that separate the header row from sticker rows.
 */
@file:JvmName("PreparedStickersAdapterKt")

package com.pellano.besticky.ui.screen_main.prepared

const val HEADER = 1
const val OTHER = 3
