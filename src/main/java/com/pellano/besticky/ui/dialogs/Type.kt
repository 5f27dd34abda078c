/*
 * Marks ints that may only be NEW (1) or EDIT (2); lint checks this only in source.
 */
package com.pellano.besticky.ui.dialogs

import androidx.annotation.IntDef

@IntDef(Type.NEW, Type.EDIT)
@Retention(AnnotationRetention.SOURCE)
annotation class Type {
    companion object {
        const val NEW = 1
        const val EDIT = 2
    }
}
