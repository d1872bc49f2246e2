/*
 * Carries one completed purchase: order code, total, issued keys, remaining wallet balance and
 * product.
 */
package com.jalletix.booster.data

data class PurchaseResult(
    val orderCode: String,
    val total: Long,
    val keys: List<String>,
    val walletBalance: Long,
    val productName: String,
    val packageName: String
)
