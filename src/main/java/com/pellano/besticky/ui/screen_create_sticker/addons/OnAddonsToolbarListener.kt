/*
 * Declares the callbacks a toolbar host receives for addon picks: static or animated addons as a
 * Uri, a path, or a local file name, each with its PaymentType, and pack selection in both forms.
 */
package com.pellano.besticky.ui.screen_create_sticker.addons

import android.net.Uri

import com.pellano.besticky.PaymentType
import com.pellano.besticky.ui.screen_create_sticker.OnToolbarListener

interface OnAddonsToolbarListener : OnToolbarListener {
    fun onSelectStaticAddon(path: Uri, paymentType: PaymentType)
    fun onSelectAnimatedAddon(path: Uri, paymentType: PaymentType)
    fun onSelectAddon(path: String, paymentType: PaymentType)
    fun onSelectAnimatedAddonLocal(fileName: String, paymentType: PaymentType)
    fun onSelectAddonPack(pack : AddonPackInfoWrapper)
    fun onSelectAddonPack(pack : AddonPackInfo)
}
