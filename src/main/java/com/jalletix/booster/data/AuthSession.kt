/*
 * Pairs a user profile with its access token and refresh token.
 */
package com.jalletix.booster.data

data class AuthSession(
    val profile: UserProfile,
    val accessToken: String,
    val refreshToken: String
)
