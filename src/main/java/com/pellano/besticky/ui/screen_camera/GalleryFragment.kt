package com.pellano.besticky.ui.screen_camera

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.viewpager.widget.ViewPager
import com.pellano.besticky.R
import com.pellano.besticky.ui.screen_camera.utils.padWithDisplayCutout
import com.pellano.besticky.ui.screen_camera.utils.showImmersive
import com.pellano.besticky.ui.screen_create_sticker.CreateStickerActivity
import com.pellano.besticky.utilities.FileUtils
import java.io.File
import java.util.Locale

/** Extensions used to determine whether a file is of an acceptable type */
val EXTENSION_WHITELIST = arrayOf("JPG")

/** Fragment used to present the user with a gallery of photos taken */
class GalleryFragment : Fragment() {
    // Photos sorted by file name, then reversed, so the last in name order is page 0. The pager
    // adapter reads this list directly, so every removal must be followed by notifyDataSetChanged.
    lateinit var mediaList  : MutableList<File>

    /** AndroidX navigation arguments */
    private val args: GalleryFragmentArgs by navArgs()

    lateinit var navController : NavController

    // Stays CAMERA_ONLY unless the host activity is a CameraActivity.
    private var  requestType : CameraRequestType =  CameraRequestType.CAMERA_ONLY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Mark this as a retain fragment, so the lifecycle does not get restarted on config change
        retainInstance = true

        // Get root directory of media from navigation arguments
        val rootDirectory = File(args.rootDirectory)

        // Walk through all files in the root directory
        // We reverse the order of the list to present the last photos first
        mediaList = rootDirectory.listFiles { file ->
            EXTENSION_WHITELIST.contains(file.extension.uppercase(Locale.ENGLISH))
        }?.sorted()?.reversed()?.toMutableList() ?: mutableListOf()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_gallery, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Cached here because the button listeners below use it after the view is created.
        navController =  findNavController()

        val act =  activity
        requestType = if(act is CameraActivity) {
            act.requestType
        } else {
            CameraRequestType.CAMERA_ONLY
        }

        // Populate the ViewPager and implement a cache of two media items
        val mediaViewPager = view.findViewById<ViewPager>(R.id.photo_view_pager).apply {
            // Keeps two pages on each side of the current one alive, so nearby photos do not
            // reload while swiping.
            offscreenPageLimit = 2
            adapter = MediaPagerAdapter(childFragmentManager)
        }

        // Make sure that the cutout "safe area" avoids the screen notch if any
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Use extension method to pad "inside" view containing UI using display cutout's bounds
            view.findViewById<ConstraintLayout>(R.id.cutout_safe_area).padWithDisplayCutout()
        }

        // Handle back button press
        view.findViewById<ImageButton>(R.id.back_button).setOnClickListener {
            // Pops back to camera_fragment and keeps it (inclusive = false), dropping anything
            // stacked above it.
            navController.popBackStack(R.id.camera_fragment, false)
        }

        // Handle delete button press
        view.findViewById<ImageButton>(R.id.delete_button).setOnClickListener {

            AlertDialog.Builder(view.context, android.R.style.Theme_Material_Dialog)
                    .setTitle(getString(R.string.delete_title))
                    .setMessage(getString(R.string.delete_dialog))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes) { _, _ ->
                        // Delete current photo
                        mediaList.getOrNull(mediaViewPager.currentItem)?.let { mediaFile ->
                            mediaFile.delete()
                            // Rescans the deleted path so the media store stops listing the
                            // removed file.
                            MediaScannerConnection.scanFile(view.context,
                                    arrayOf(mediaFile.absolutePath), null, null)
                            // Notify our view pager
                            mediaList.removeAt(mediaViewPager.currentItem)
                            // Pages are rebuilt only because getItemPosition returns
                            // POSITION_NONE. Without that, the deleted photo's page could stay on
                            // screen.
                            mediaViewPager.adapter?.notifyDataSetChanged()

                            // If all photos have been deleted, return to camera
                            if (mediaList.isEmpty()) {
                                // With no photos left the pager would be empty, so the gallery is
                                // closed.
                                fragmentManager?.popBackStack()
                            }
                        }
                    }
                    .setNegativeButton(android.R.string.no, null)
                    .create().showImmersive()

        }

        // Handle make sticker button press
        view.findViewById<ImageButton>(R.id.make_sticker_button).setOnClickListener {
            // getOrNull ignores the tap when the list is empty or the index no longer exists.
            mediaList.getOrNull(mediaViewPager.currentItem)?.let { mediaFile ->
                val act =  activity
                if(act != null) {
                    val imageUri = FileUtils.getUriForFile(act.baseContext,  mediaFile)

                    // For a BESTICKY_REQUEST, the photo is returned to the caller as the activity
                    // result instead of opening the sticker editor.
                    if(CameraRequestType.BESTICKY_REQUEST ==  requestType) {
                        val data =  Intent()
                        data.data  =  imageUri
                        // Lets the receiving app read the content URI without holding its own
                        // storage permission.
                        data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        val cameraIntent =  act.intent
                        // Template ids from the launching intent are passed back only when
                        // present, so a missing extra adds no key.
                        val templatePackId = cameraIntent?.getStringExtra("template_pack_id")
                        val templateStickerId =cameraIntent?.getStringExtra("template_sticker_id")

                        if(templatePackId != null) {
                            data.putExtra("template_pack_id", templatePackId);
                        }

                        if(templateStickerId != null) {
                            data.putExtra("template_sticker_id", templateStickerId);
                        }

                        act.setResult(RESULT_OK, data);
                        act.finish();
                    } else {
                        CreateStickerActivity.start(act, imageUri)
                    }

                }

            }
        }
    }

    /** Adapter class used to present a fragment containing one photo or video as a page */
    inner class MediaPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Page count follows mediaList, so deletions change it right away.
         */
        override fun getCount(): Int = mediaList.size
        override fun getItem(position: Int): Fragment = PhotoFragment.create(mediaList[position])
        /**
         * POSITION_NONE makes notifyDataSetChanged recreate every page, which keeps the pages
         * matched to mediaList after a removal.
         */
        override fun getItemPosition(obj: Any): Int = POSITION_NONE
    }
}
