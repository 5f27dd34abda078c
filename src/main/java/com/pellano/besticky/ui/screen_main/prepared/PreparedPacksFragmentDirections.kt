/*
 * Describes the one navigation action from the prepared packs screen to the prepared stickers
 * screen. It pairs the action id with a packId argument, and the companion factory wraps that
 * argument.
 */
package com.pellano.besticky.ui.screen_main.prepared

import android.os.Bundle
import androidx.navigation.NavDirections
import com.pellano.besticky.R

class PreparedPacksFragmentDirections private constructor() {
  public data class ActionPreparedPacksFragmentToPreparedStickersFragment(
    public val packId: String
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_prepared_packs_fragment_to_prepared_stickers_fragment

    public override fun getArguments(): Bundle {
        val result = Bundle()
        // The key must match the one PreparedStickersFragmentArgs reads back.
        result.putString("pack_id", this.packId)
        return result
      }
  }

  public companion object {
    public fun actionPreparedPacksFragmentToPreparedStickersFragment(packId: String): NavDirections
        = ActionPreparedPacksFragmentToPreparedStickersFragment(packId)
  }
}
