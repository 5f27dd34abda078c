/*
 * Bundled fallback values for the remote-config keys, each stored as the raw JSON text the remote
 * config would return. RConfigManager parses them with Gson through createFromDefaultJson when it
 * needs a shop-screen config that the remote value cannot supply. The four shop-screen keys share
 * identical JSON. The remaining entries hold boolean flags or sale product IDs.
 */
package com.pellano.besticky.remote_config

class RCDefaults {

    companion object {

        /**
         * Keys are RCKeys constants. A key with no entry here (for example ss_internal_qa) makes
         * defaults[key] null, and Gson returns null for null input, so createFromDefaultJson
         * yields null for it.
         */
        val defaults: Map<String, String> = mapOf(
            RCKeys.ss_wt to "{\"type\":\"fifth\",\"availableProductIDs\":[\"com.besticky.internal.1month0trial.9.99\",\"com.besticky.internal.1week3trial.4.99\"],\"screenSettings\":{\"selectedProductIndex\":1},\"addProductID\":\"\"}",
            RCKeys.ss_internal to "{\"type\":\"fifth\",\"availableProductIDs\":[\"com.besticky.internal.1month0trial.9.99\",\"com.besticky.internal.1week3trial.4.99\"],\"screenSettings\":{\"selectedProductIndex\":1},\"addProductID\":\"\"}",
            RCKeys.ss_launch_app to "{\"type\":\"fifth\",\"availableProductIDs\":[\"com.besticky.internal.1month0trial.9.99\",\"com.besticky.internal.1week3trial.4.99\"],\"screenSettings\":{\"selectedProductIndex\":1},\"addProductID\":\"\"}",
            RCKeys.ss_export to "{\"type\":\"fifth\",\"availableProductIDs\":[\"com.besticky.internal.1month0trial.9.99\",\"com.besticky.internal.1week3trial.4.99\"],\"screenSettings\":{\"selectedProductIndex\":1},\"addProductID\":\"\"}",
            RCKeys.pack_export to "{\"allowOnlyThreeTimesPerDay\":false}",
            RCKeys.unlock_content to "{\"tik_tok\":false,\"instagram\":false}",
            RCKeys.gift_promocode to "{\"gift_promocode\":false}",
            RCKeys.super_sale to "{\"enable\":false,\"productId\":\"com.besticky.wt.1year0trial.7.99\",\"secondaryProductId\":\"com.besticky.wt.1year3trial.36.99\"}",
            RCKeys.experiment_name to ""
        )
    }
}
