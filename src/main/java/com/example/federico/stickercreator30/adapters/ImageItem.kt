package com.example.federico.stickercreator30.adapters

/** A sticker file; title is its absolute path, and items sort by it. */
class ImageItem(val title: String) : Comparable<ImageItem> {
    override fun compareTo(other: ImageItem) = title.compareTo(other.title)
}
