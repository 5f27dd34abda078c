package com.pellano.besticky.render

import android.graphics.Bitmap
import com.pellano.besticky.database.data.FacePose

/**
 * Plain holder whose fields start as null or 0 until assigned.
 */
class FaceLayerInfo {
    var id: String? = null
    var drawBitmap: Bitmap? = null
    var facePose: FacePose? = null
    var sourceDrawIndex = 0
}
