/*
 * Callbacks for picking an edit tool and for starting, changing and ending a brush-size
 * adjustment.
 */
package com.pellano.besticky.ui.screen_create_sticker.edit_template

import com.pellano.besticky.ui.screen_create_sticker.EditMode

interface OnEditTemplateToolbarListener {
    fun onActivateTool(tool: EditMode)
    fun onChangeBrushSize(size : Int)
    fun onChangeBrushSizeStart()
    fun onChangeBrushSizeEnd()
}
