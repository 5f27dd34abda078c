/*
 * Gates entry to the camera screen on runtime permissions. A check runs on start and again after
 * every permission result. It navigates to the camera once camera and image-read access are
 * granted, and below Android Q write-storage access too; otherwise it requests the first missing
 * permission. Separate counters and timestamps for camera and file requests end the loop by
 * showing an AllowAccessFragment dialog instead of asking again.
 */
package com.pellano.besticky.ui.screen_camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.pellano.besticky.R
import com.pellano.besticky.ui.dialogs.AllowAccessFragment

/**
 * This [Fragment] requests permissions and, once granted, it will navigate to the next fragment
 */
class PermissionsFragment : Fragment() {

    /**
     * Count of camera requests launched and the time of the latest one. Both start at zero, so the
     * first check always launches: the current time minus 0 is far above 300 ms.
     */
    private var requestAccessCameraCounter =  0
    private var requestAccessCameraTime =  0L

    /**
     * The same pair for file requests, shared by the read-images and write-storage permissions in
     * requestFilesPermission.
     */
    private var requestAccessFilesCounter =  0
    private var requestAccessFilesTime =  0L


    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is started. The callback ignores the granted flag and reruns the full check.
     */
    private val permissionResult: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            runCameraWithCheckPermissions()
        }


    private val permissionsAllResult: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {

            runCameraWithCheckPermissions()
        }

    /**
     * Each time the fragment starts again, the check reruns and either navigates or requests the
     * next missing permission.
     */
    override fun onStart() {
        super.onStart()
        runCameraWithCheckPermissions()
    }

    private fun requestAllPermissions(context: Context) {
        val listPermissions = ArrayList<String>();
        PERMISSIONS_REQUIRED.forEach {
            if (ContextCompat.checkSelfPermission(
                    context, it
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                listPermissions.add(it)
            }
        }
        if (listPermissions.isNotEmpty()) {
            permissionsAllResult.launch(listPermissions.toTypedArray())
        }
    }

    private fun runCameraWithCheckPermissions() {
        val br = requireContext()
        val time = System.currentTimeMillis()

        if(hasPermission(br, Manifest.permission.CAMERA)) {

            if(hasPermission(requireContext(), READ_IMAGES_PERMISSION)) {
                // Below Android Q the write-storage permission is also required. From Q on, read
                // access alone leads to the camera.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if(hasPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Navigation.findNavController(requireActivity(), R.id.fragment_container).navigate(
                            PermissionsFragmentDirections.actionPermissionsToCamera()
                        )
                    } else {
                        // Write requests share the read counter and lead to the same dialog.
                        requestFilesPermission(time, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    }
                } else {

                        Navigation.findNavController(requireActivity(), R.id.fragment_container).navigate(
                            PermissionsFragmentDirections.actionPermissionsToCamera()
                        )

                }

            } else {
                requestFilesPermission(time, READ_IMAGES_PERMISSION)
            }
        } else {
            // Example: after four launches the counter is 4. If the answer brings this check back
            // 150 ms after the last launch, 150 < 300 and 4 > 3, so dialog 1 is shown and no fifth
            // request is made. The counter is never reset.
            if (time - requestAccessCameraTime < 300 && requestAccessCameraCounter > 3) {
                AllowAccessFragment.showDialog(
                    requireActivity().supportFragmentManager,
                    1
                )
            } else {
                requestAccessCameraCounter++
                requestAccessCameraTime = System.currentTimeMillis()
                permissionResult.launch(Manifest.permission.CAMERA)
            }
        }
    }

    /**
     * After more than three file requests, a check running under 300 ms after the last launch
     * shows dialog 2 instead of asking again. For example, a fifth refusal returning 120 ms after
     * launch shows the dialog.
     */
    private fun requestFilesPermission(time: Long, permission: String) {
        if(time - requestAccessFilesTime < 300 &&requestAccessFilesCounter > 3) {
            AllowAccessFragment.showDialog(requireActivity().supportFragmentManager, 2)
        } else {
            requestAccessFilesCounter++
            requestAccessFilesTime =  System.currentTimeMillis()
            permissionResult.launch(permission)
        }
    }






    companion object {

        /** Convenience method used to check if the given permission is granted */
        fun hasPermission(context: Context, permission: String) = ContextCompat.checkSelfPermission(
            context,
            permission
        ) == PackageManager.PERMISSION_GRANTED

        /** Convenience method used to check if all permissions required by this app are granted */
        fun hasPermissions(context: Context) = PERMISSIONS_REQUIRED.all {
                    ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
                }

        /**
         * Chosen once, when the companion is initialized: READ_MEDIA_IMAGES from Android 13
         * (TIRAMISU) on, READ_EXTERNAL_STORAGE before.
         */
        val READ_IMAGES_PERMISSION = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
        /**
         * Checked by hasPermissions. It leaves out WRITE_EXTERNAL_STORAGE, which
         * runCameraWithCheckPermissions checks separately below Android Q.
         */
        private val PERMISSIONS_REQUIRED = arrayOf(Manifest.permission.CAMERA, READ_IMAGES_PERMISSION)

    }
}
