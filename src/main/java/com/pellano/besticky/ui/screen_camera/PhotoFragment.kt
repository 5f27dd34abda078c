/*
 * Shows one image file in a bare ImageView built in code. create() stores the file's absolute path
 * in the fragment arguments, and onViewCreated reads it back and hands it to Glide, falling back
 * to the placeholder drawable when no path is stored.
 */
package com.pellano.besticky.ui.screen_camera

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.pellano.besticky.R
import java.io.File

class PhotoFragment : Fragment() {
    companion object {
        const val FILE_NAME_KEY = "file_name"

        fun create(image: File): PhotoFragment {
            val photoFragment = PhotoFragment()
            val args = Bundle().apply { putString(FILE_NAME_KEY, image.absolutePath) }
            photoFragment.arguments = args
            return photoFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ImageView {
        return ImageView(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            // The literal key has to match FILE_NAME_KEY used by create(). When the fragment has
            // no arguments at all, the surrounding let is skipped and nothing is loaded.
            val fileName = it.getString("file_name")
            val model: Any = fileName?.let { File(it) } ?: R.drawable.ic_photo_placeholder
            Glide.with(view)
                .load(model)
                .placeholder(R.drawable.ic_photo_placeholder)
                .into(view as ImageView)
        }
    }
}
