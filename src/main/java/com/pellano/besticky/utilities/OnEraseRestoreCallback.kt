/*
 * Argument-free callback; implementers react when onFinishEraseRestore is invoked.
 */
package com.pellano.besticky.utilities

interface OnEraseRestoreCallback {
    fun onFinishEraseRestore()
}
