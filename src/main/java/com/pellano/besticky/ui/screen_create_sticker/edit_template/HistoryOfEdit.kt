/*
 * Keeps an undo/redo history of mask bitmaps saved as PNG files in the app cache, tracking only
 * their file names. stackDown holds older states, currentState is the one shown, and stackUp holds
 * states stepped back from. moveDown and moveUp shift one name across and decode its file;
 * addNewState saves a new file and discards the redo side. File deletions run as RemoveFileTask on
 * the application executor, and the listener hears after each step which directions remain
 * possible.
 */
package com.pellano.besticky.ui.screen_create_sticker.edit_template

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas

import com.pellano.besticky.BsApplication

import java.io.File
import java.io.FileOutputStream
import java.util.LinkedList

class HistoryOfEdit(
    val context: Context
) {
    /**
     * stackDown keeps its newest entry at the end and stackUp keeps the next state at the front.
     */
    val stackUp = LinkedList<String?>()
    val stackDown = LinkedList<String?>()

    /**
     * Null until the first addNewState, so that first call pushes nothing onto stackDown.
     */
    var currentState: String? = null

    fun clear() {
        val executor = BsApplication.instance.executor
        // Files are deleted off the calling thread; currentState is left as it is.
        while (stackDown.isNotEmpty()) {
            stackDown.removeLast()?.let {
                executor.submit(RemoveFileTask(it))
            }
        }
        while (stackUp.isNotEmpty()) {
            stackUp.removeFirst()?.let {
                executor.submit(RemoveFileTask(it))
            }
        }
        stackDown.clear()
        stackUp.clear()
    }

    /**
     * Down [a,b], current c and up [d] become down [a,b,c], current d and up []; moveDown then
     * reverses this.
     */
    fun moveUp(): Bitmap? {
        if (stackUp.isEmpty())  {
            return null
        }
        val newState = stackUp.removeFirst() ?: return null
        currentState?.let {
            stackDown.addLast(currentState)
        }
        currentState = newState

        return readMask(newState).also {
            listener?.onHistoryState(stackDown.isNotEmpty(), stackUp.isNotEmpty())
        }
    }

    fun moveDown(): Bitmap? {
        if (stackDown.isEmpty())  {
            return null
        }

        val newState = stackDown.removeLast() ?: return null
        currentState?.let {
            stackUp.addFirst(currentState)
        }
        currentState = newState

        return readMask(newState).also {
            listener?.onHistoryState(stackDown.isNotEmpty(), stackUp.isNotEmpty())
        }
    }

    /**
     * A new edit ends the way forward, so every state in stackUp is dropped and its file deleted
     * after the old current state is pushed down.
     */
    fun addNewState(bitmap: Bitmap) {
        val newState = writeMask(bitmap)

        currentState?.let {
            stackDown.addLast(currentState)
        }
        currentState = newState

        BsApplication.instance.executor.let { executor ->
            while (stackUp.isNotEmpty()) {
                stackUp.removeFirst()?.let {
                    executor.submit(RemoveFileTask(it))
                }
            }
        }

        listener?.onHistoryState(stackDown.isNotEmpty(), stackUp.isNotEmpty())
    }

    fun readMask(filename: String): Bitmap {
        val bitmapTmp = BitmapFactory.decodeFile(
            File(context.cacheDir, filename).path
        )
        // The decoded image is copied into a new mutable ARGB_8888 bitmap of the same size, and
        // the decoded one is recycled.
        val byteBitmap = Bitmap.createBitmap(bitmapTmp.width, bitmapTmp.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(byteBitmap)
        canvas.drawBitmap(bitmapTmp, 0f, 0f, null)
        canvas.setBitmap(null)
        bitmapTmp.recycle()

        return byteBitmap
    }

    fun writeMask(bitmap: Bitmap): String {
        // Named after the current time in milliseconds; PNG is lossless, so the quality of 100 has
        // no effect.
        val name = "i${System.currentTimeMillis()}"
        val maskFile = File(context.cacheDir, name)
        maskFile.createNewFile()

        FileOutputStream(maskFile).use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        }

        return name
    }

    var listener: OnHistoryStateListener? = null
}
