/*
 * Holds a user's account data; every field has a default, giving balance 0 and tier BRONZE.
 */
package com.jalletix.booster.data

data class UserProfile(
    val id: String = "",
    val username: String = "",
    val email: String = "",
    val balance: Long = 0,
    val vipTier: String = "BRONZE"
)
