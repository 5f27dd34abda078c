/*
 * Helpers for polygons stored in one flat array of x,y pairs, with a point-inside test.
 */
@file:JvmName("StickerLayerViewKt")

package com.pellano.besticky.ui.screen_create_sticker.text

fun FloatArray.getPtX(i : Int): Float {
    return this[i * 2]

}


fun FloatArray.getPtY(i : Int): Float {
    return this[i * 2 + 1]
}

// Point-in-polygon test (ray casting) over points stored as x,y pairs
fun inArea(points: FloatArray, x: Float, y: Float): Boolean {

    var j = points.size / 2 - 1
    var flag = false
    for (i in 0 until points.size / 2) {
        if (points.getPtY(i) <= y && y < points.getPtY(j) ||
            points.getPtY(j) <= y && y < points.getPtY(i)) {
            // This is the x where edge j→i crosses height y. An odd count of crossings left of the
            // point means inside, and the half-open y test skips horizontal edges.
            if (x > ((y - points.getPtY(i)) * (points.getPtX(j) - points.getPtX(i)) / (points.getPtY(j) - points.getPtY(i)) + points.getPtX(i))) {
                flag = flag xor true
            }
        }
        j = i
    }
    return flag
}
