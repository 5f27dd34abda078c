/*
 * Builds the navigation actions that leave the cutting-choice screen, each a NavDirections that
 * carries only an action id and no arguments.
 */
package com.pellano.besticky.ui.screen_create_sticker

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.pellano.besticky.R

/**
 * The private constructor means only the companion factory functions are used, never instances.
 */
class SelectCuttingFragmentDirections private constructor() {
    companion object {
        fun actionSelectCuttingToAddText(): NavDirections {
            // navigate throws if this action id is not defined for the current destination in the
            // navigation graph.
            return ActionOnlyNavDirections(R.id.action_select_cutting_to_add_text)
        }

        fun actionSelectCuttingToEraseRestore(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_select_cutting_to_erase_restore)
        }

        fun actionSelectCuttingToManualMask(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_select_cutting_to_manual_mask)
        }

        fun actionSelectCuttingToShapesMask(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_select_cutting_to_shapes_mask)
        }

        fun actionSelectCuttingToTemplates(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_select_cutting_to_templates)
        }
    }
}
