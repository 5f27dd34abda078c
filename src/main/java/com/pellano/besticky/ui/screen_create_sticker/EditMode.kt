package com.pellano.besticky.ui.screen_create_sticker

/**
 * Tool picked in the mask editors: move/flip the photo, or erase/restore the mask with the brush.
 */
enum class EditMode { NONE, MOVE, FLIP, ERASE, RESTORE }
