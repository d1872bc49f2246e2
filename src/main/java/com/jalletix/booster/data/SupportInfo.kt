/*
 * Groups support contact channels, each with a default, so callers can override only some.
 */
package com.jalletix.booster.data

data class SupportInfo(
    val zalo: String = "https://zalo.me/0900000000",
    val email: String = "support@shop.example",
    val phone: String = "0900000000",
    val discord: String = ""
)
