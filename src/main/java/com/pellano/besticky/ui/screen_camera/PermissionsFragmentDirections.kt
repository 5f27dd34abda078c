/*
 * Holds the navigation directions out of the permissions screen, where the one action leads to the
 * camera screen.
 */
package com.pellano.besticky.ui.screen_camera

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.pellano.besticky.R

class PermissionsFragmentDirections private constructor() {
  companion object {
    /**
     * Carries the action id alone, with no arguments.
     */
    fun actionPermissionsToCamera(): NavDirections =
        ActionOnlyNavDirections(R.id.action_permissions_to_camera)
  }
}
