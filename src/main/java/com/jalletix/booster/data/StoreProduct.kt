/*
 * Describes a product offered in the store, with price, stock and the display labels derived from
 * them.
 */
package com.jalletix.booster.data

data class StoreProduct(
    val id: String,
    val slug: String,
    val name: String,
    val shortDesc: String,
    val price: Long,
    val compareAtPrice: Long?,
    val badge: String?,
    val stock: Int,
    val packageName: String,
    val platforms: List<String>,
    val warrantyDays: Int
) {
    /**
     * %,d groups thousands by the default locale before the suffix, e.g. 150000 gives 150,000đ in
     * an English locale.
     */
    val priceText: String get() = "%,dđ".format(price)
    /**
     * A stock of zero or below, including negative, shows the second label.
     */
    val stockText: String get() = if (stock > 0) "Còn $stock key" else "Hết key"
}
