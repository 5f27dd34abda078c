/*
 * Holds the argument key for the dialog mode and the tag the dialog is shown under.
 */
package com.pellano.besticky.ui.dialogs

const val TYPE = "type"

const val CREATE_PACK_DIALOG_FRAGMENT = "create_pack_dialog_fragment"
