/*
 * Builds the navigation action from the templates screen to one pack's stickers. packId travels in
 * the argument Bundle under the key "pack_id". The private constructor leaves the companion
 * factory as the only way to obtain an action.
 */
package com.pellano.besticky.ui.screen_create_sticker.templates

import android.os.Bundle

import androidx.navigation.NavDirections

import com.pellano.besticky.R

class PackTemplatesFragmentDirections private constructor() {
  data class ActionTemplatePackToTemplateStickers(
    public val packId: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_template_pack_to_template_stickers

    override fun getArguments(): Bundle {
        val result = Bundle()
        result.putString("pack_id", this.packId)
        return result
      }
  }

  companion object {
    fun actionTemplatePackToTemplateStickers(packId: String): NavDirections =
        ActionTemplatePackToTemplateStickers(packId)
  }
}
