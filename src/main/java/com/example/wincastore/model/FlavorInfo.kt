/*
 * Describes one flavor: apk string, hash with its hash_type, version text and integer
 * version_code.
 */
package com.example.wincastore.model

data class FlavorInfo(
    val apk: String,
    val hash: String,
    val hash_type: String,
    val version: String,
    val version_code: Int
)
