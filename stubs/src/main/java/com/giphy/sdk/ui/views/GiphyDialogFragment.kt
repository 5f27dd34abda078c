// Stand-in for the Giphy UI SDK's picker (see com/giphy/sdk/ui/Giphy.kt): a plain list of a few GIFs from the app's
// content server (Utilities.getUrl()); the chosen one goes to gifSelectionListener as Giphy's picker would send it.
package com.giphy.sdk.ui.views

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.giphy.sdk.core.models.Image
import com.giphy.sdk.core.models.Images
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.ui.GPHContentType
import com.giphy.sdk.ui.GPHSettings
import com.pellano.besticky.utilities.Utilities

class GiphyDialogFragment : DialogFragment() {

    interface GifSelectionListener {
        fun onGifSelected(media: Media, searchTerm: String?, selectedContentType: GPHContentType)
        fun onDismissed(selectedContentType: GPHContentType)
        fun didSearchTerm(term: String)
    }

    var gifSelectionListener: GifSelectionListener? = null
    private var settings = GPHSettings()

    private val contentType: GPHContentType
        get() = settings.mediaTypeConfig.firstOrNull() ?: GPHContentType.gif

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val names = GIF_PATHS.map { it.substringAfterLast('/') }.toTypedArray()
        return AlertDialog.Builder(requireContext())
            .setTitle("GIPHY")
            .setItems(names) { _, which ->
                val url = Utilities.getUrl() + GIF_PATHS[which]
                val media = Media(GIF_PATHS[which], url, Images(Image(url)), Utilities.getUrl())
                gifSelectionListener?.onGifSelected(media, null, contentType)
            }
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        gifSelectionListener?.onDismissed(contentType)
    }

    companion object {
        /** GIFs the content server holds (the animated prepared pack and a template cover). */
        val GIF_PATHS = listOf(
            "preparedPacks/prep_animated_paid/01/01.gif",
            "preparedPacks/prep_animated_paid/02/02.gif",
            "templatePacks/tpl_party/cover.gif"
        )

        fun newInstance(settings: GPHSettings): GiphyDialogFragment =
            GiphyDialogFragment().apply { this.settings = settings }
    }
}
