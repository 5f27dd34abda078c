/*
 * String constants naming the remote-config parameters. tik_tok, instagram, productId,
 * secondaryProductId and enable match field names inside the JSON values rather than top-level
 * keys.
 */
package com.pellano.besticky.remote_config

class RCKeys {

    companion object {
        const val ss_wt = "android_ss_wt"
        const val ss_internal = "android_ss_internal"
        const val ss_launch_app = "ss_launch_app"
        const val ss_export = "ss_export"
        const val pack_export = "pack_export"
        const val ss_internal_qa = "ss_internal_qa"
        const val tik_tok = "tik_tok"
        const val instagram = "instagram"
        const val unlock_content = "unlock_content"
        const val gift_promocode = "gift_promocode"

        const val  productId = "productId"
        const val  secondaryProductId = "secondaryProductId"
        const val  enable = "enable"

        const val super_sale = "super_sale"
        const val experiment_name = "experiment_name"
    }
}
