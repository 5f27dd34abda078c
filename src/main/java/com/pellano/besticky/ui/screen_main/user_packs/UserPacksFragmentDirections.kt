/*
 * Builds the navigation action from the user packs screen to the user stickers screen. The nested
 * data class holds the pack id and two flags that default to false. Its getArguments writes them
 * into a Bundle under the keys pack_id, show_dialog and repeat_export_telegram, which the
 * destination reads back. The outer class has a private constructor and only serves as a namespace
 * for the companion factory.
 */
package com.pellano.besticky.ui.screen_main.user_packs

import android.os.Bundle
import androidx.navigation.NavDirections
import com.pellano.besticky.R

class UserPacksFragmentDirections private constructor() {
  data class ActionUserPacksFragmentToUserStickersFragment(
    val packId: String,
    val showDialog: Boolean = false,
    val repeatExportTelegram: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_user_packs_fragment_to_user_stickers_fragment

    override fun getArguments(): Bundle {
        val result = Bundle()
        result.putString("pack_id", this.packId)
        result.putBoolean("show_dialog", this.showDialog)
        result.putBoolean("repeat_export_telegram", this.repeatExportTelegram)
        return result
      }
  }

  companion object {
    fun actionUserPacksFragmentToUserStickersFragment(
      packId: String,
      showDialog: Boolean = false,
      repeatExportTelegram: Boolean = false
    ): NavDirections =
        ActionUserPacksFragmentToUserStickersFragment(packId, showDialog, repeatExportTelegram)
  }
}
