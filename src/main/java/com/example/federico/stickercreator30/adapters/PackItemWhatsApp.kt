package com.example.federico.stickercreator30.adapters

import android.net.Uri

/** A pack folder: its preview image, its absolute path as title (items sort by it) and its kind. */
class PackItemWhatsApp(val image: Uri, val title: String, val animated: Boolean = false) : Comparable<PackItemWhatsApp> {
    override fun compareTo(other: PackItemWhatsApp) = title.compareTo(other.title)
}
