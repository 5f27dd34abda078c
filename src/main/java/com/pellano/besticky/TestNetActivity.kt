/*
 * Lets the user take or pick a photo, shows it in one view and shows the mask returned by the
 * neural network manager in a second view. The inherited request methods lead back into openImage
 * with the chosen URI. openImage then decodes, orients and crops the bitmap and hands a copy to
 * the shared manager. The manager's callback hides the wait dialog that openImage opened at its
 * start.
 */
package com.pellano.besticky

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import com.pellano.besticky.neural_network.NeuralNetworkManager
import com.pellano.besticky.neural_network.NnImage
import com.pellano.besticky.ui.dialogs.WaitFragment
import com.pellano.besticky.utilities.BaseSelectImageActivity
import com.pellano.besticky.utilities.BitmapUtils
import com.pellano.besticky.utilities.FileUtils

import java.io.FileInputStream

class TestNetActivity : BaseSelectImageActivity(){
    companion object {

    }

    /**
     * One manager per activity, reused for every image the user opens.
     */
    val net = NeuralNetworkManager();

    lateinit var imageView: ImageView
    lateinit var maskView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_net)

        imageView = findViewById(R.id.imageView)
        maskView = findViewById(R.id.maskView);
        findViewById<View>(R.id.fab_camera).setOnClickListener {
            requestPhoto()
        }
        findViewById<View>(R.id.fab_image).setOnClickListener {
            requestPhotoFromGallery()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * The wait dialog is shown before decoding, so the early return below and both callbacks must
     * each hide it again or it stays on screen.
     */
    override fun openImage(fileUri: Uri, templatePackId: String?, templateStickerId: String?) {
        val path = FileUtils.getFilePathFromUri(this, fileUri);
        WaitFragment.showDialog(supportFragmentManager)

        // RGB_565 uses two bytes per pixel instead of four, which halves the memory of the decoded
        // photo at the cost of colour depth and alpha.
        val config = Bitmap.Config.RGB_565;
        val options = BitmapFactory.Options();
        options.inPreferredConfig = config;

        // Orientation is read from its own stream before decoding, because decodeFile ignores the
        // EXIF rotation tag and the photo would otherwise show sideways.
        val inputStream = FileInputStream(path);
        val orientation = inputStream.use { BitmapUtils.getExifOrientation(it) };

        var bitmap = BitmapFactory.decodeFile(path, options);
        bitmap = BitmapUtils.rotateBitmap(bitmap, orientation)

        if(bitmap == null){
            WaitFragment.hideDialog(supportFragmentManager)
            return;
        }

        bitmap = BitmapUtils.cropBitmap(bitmap = bitmap)
        imageView.setImageBitmap(bitmap)

        // processBitmap recycles the bitmap it gets, so it gets a copy of the one shown.
        net.processBitmap(this, bitmap.copy(bitmap.config, false), object : NeuralNetworkManager.Callback {
            override fun onFailure(message: String?, tr: Throwable?) {
                WaitFragment.hideDialog(supportFragmentManager)
                Toast.makeText(this@TestNetActivity, message ?: "Error", Toast.LENGTH_SHORT).show()
            }

            override fun onSuccess(nnImage: NnImage) {
                if (nnImage.image != null) {
                    maskView.setImageBitmap(nnImage.image)
                }
                WaitFragment.hideDialog(supportFragmentManager)
            }

        });

    }
}
