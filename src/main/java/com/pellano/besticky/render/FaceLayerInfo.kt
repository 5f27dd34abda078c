/*
 * Plain holder pairing a layer's id and bitmap with its FacePose and sourceDrawIndex.
 */
package com.pellano.besticky.render

import android.graphics.Bitmap
import com.pellano.besticky.database.data.FacePose

class FaceLayerInfo {
    @JvmField var id: String? = null
    @JvmField var drawBitmap: Bitmap? = null
    @JvmField var facePose: FacePose? = null
    @JvmField var sourceDrawIndex = 0
}
