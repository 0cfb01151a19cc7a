/*
 * Wraps a status flag, a message and a list of DataItem entries. None of them has a default.
 */
package com.example.wincastore.model

data class DataResponse(
    val status: Boolean,
    val message: String,
    val data: List<DataItem>
)
