/*
 * Shop screen configuration that ShopActivity fills from remote or default JSON, or builds with
 * these defaults when neither is available. Equality, hash and string form cover all four fields,
 * and the product array is compared by content.
 */
package com.pellano.besticky.ui.shop

class ShopConfigEntity {
    companion object {
        const val TYPE_NONE = "none"
        const val TYPE_FIRST = "first"
        const val TYPE_SECOND = "second"
        const val TYPE_THIRD = "third"
        const val TYPE_FOURTH = "fourth"
        const val TYPE_FIFTH = "fifth"
        const val TYPE_FIFTH_VIDEO = "fifth_video"
    }

    var type: String? = TYPE_FIFTH

    var availableProductIDs = arrayOf(
        "com.besticky.wt.1year0trial.19.99",
        "com.besticky.wt.1week3trial.4.99"
    )

    var screenSettings =
        mapOf(Pair("selectedProductIndex", 1))

    /**
     * ShopActivity opens the gift dialog only when this is neither null nor empty.
     */
    var addProductID = ""

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ShopConfigEntity

        if (type != other.type) return false
        // Arrays use reference equality with ==, so contentEquals is needed to compare the product
        // IDs one by one.
        if (!availableProductIDs.contentEquals(other.availableProductIDs)) return false
        if (screenSettings != other.screenSettings) return false
        if (addProductID != other.addProductID) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type?.hashCode() ?: 0
        // contentHashCode matches the content comparison in equals, so equal configs produce equal
        // hashes.
        result = 31 * result + availableProductIDs.contentHashCode()
        result = 31 * result + screenSettings.hashCode()
        result = 31 * result + addProductID.hashCode()
        return result
    }

    override fun toString(): String {
        return "ShopConfigEntity(type=$type, availableProductIDs=${availableProductIDs.contentToString()}, screenSettings=$screenSettings, addProductID='$addProductID')"
    }


}
