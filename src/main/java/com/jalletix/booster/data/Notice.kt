package com.jalletix.booster.data

/**
 * One entry of the config's notices; type is "INFO" when the config gives none.
 */
data class Notice(
    val id: String,
    val title: String,
    val body: String,
    val type: String
)
