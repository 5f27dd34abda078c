/*
 * Builds the navigation actions that leave the camera screen: to the preview with a file path and
 * offset, to the gallery with a root directory, and to permissions with no arguments. Each
 * argument is put into a Bundle under the key its destination reads. The preview keys match those
 * that PreviewPhotoFragmentArgs.fromBundle requires.
 */
package com.pellano.besticky.ui.screen_camera

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.pellano.besticky.R

class StickerCameraFragmentDirections private constructor() {
  data class ActionCameraToPreview(
    val filePath: String,
    val offset: Float,
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_camera_to_preview

    override fun getArguments(): Bundle {
        val result = Bundle()
        result.putString("file_path", this.filePath)
        result.putFloat("offset", this.offset)
        return result
      }
  }

  data class ActionCameraToGallery(
    val rootDirectory: String,
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_camera_to_gallery

    override fun getArguments(): Bundle {
        val result = Bundle()
        result.putString("root_directory", this.rootDirectory)
        return result
      }
  }

  companion object {
    fun actionCameraToPreview(filePath: String, offset: Float): NavDirections =
        ActionCameraToPreview(filePath, offset)

    /**
     * With no arguments to pass, an ActionOnlyNavDirections carrying just the action id is enough.
     */
    fun actionCameraToPermissions(): NavDirections =
        ActionOnlyNavDirections(R.id.action_camera_to_permissions)

    fun actionCameraToGallery(rootDirectory: String): NavDirections =
        ActionCameraToGallery(rootDirectory)
  }
}
