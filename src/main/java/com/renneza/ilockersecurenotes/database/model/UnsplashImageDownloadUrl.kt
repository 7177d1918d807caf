/*
 * Holds a single download URL string for an Unsplash image.
 */
package com.renneza.ilockersecurenotes.database.model

data class UnsplashImageDownloadUrl(val url: String)
