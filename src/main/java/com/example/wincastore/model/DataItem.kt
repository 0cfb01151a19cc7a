/*
 * Holds one listed entry: name, image string, subtitle and attached files. Every property has a
 * default, so it can be built with no arguments.
 */
package com.example.wincastore.model

data class DataItem(
    val name: String = "",
    val img: String = "",
    val subtitle: String = "Example Vendor",
    val files: List<FileItem> = emptyList()
)
