/*
 * Declares an empty class with no members or behaviour of its own.
 */
package com.pellano.besticky.ui.screen_create_sticker

class AddTextFragmentExternalSyntheticApiModelOutline0
