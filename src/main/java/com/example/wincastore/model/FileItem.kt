/*
 * Holds the single url string of one entry in DataItem.files.
 */
package com.example.wincastore.model

data class FileItem(
    val url: String = ""
)
