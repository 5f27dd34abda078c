/*
 * Holds whether the follow step was taken, surviving activity recreation.
 */
package com.pellano.besticky.ui.shop

import androidx.lifecycle.ViewModel

open class TTDialogViewModel : ViewModel() {
    var isSetFollow = false

    public override fun onCleared() {}
}
