/*
 * Maps string keys to FlavorInfo records. Looking up a missing key returns null.
 */
package com.example.wincastore.model

data class VersionResponse(
    val flavors: Map<String, FlavorInfo>
)
