package com.taptap.sdk.moment.model

/**
 * What the user publishes: text, and paths or uris of images and videos.
 */
data class PublishMetaData(
    val content: String,
    val imagePaths: List<String> = emptyList(),
    val videoPaths: List<String> = emptyList()
)
