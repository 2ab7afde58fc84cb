/*
 * Holds one cloud image's paths and labels, all defaulting to empty.
 */
package com.example.federico.stickercreator30.models

data class CloudImage(
    var url: String = "",
    var thumbPath: String = "",
    var originalPath: String = "",
    var name: String = "",
    var cloudThumbPath: String = "",
    var title: String = ""
) : Comparable<CloudImage> {

    fun hasOriginalPath() : Boolean {
        // isNotBlank treats whitespace-only paths as missing.
        return originalPath.isNotBlank()
    }

    override fun compareTo(other: CloudImage): Int {

        // The comparison is reversed, so sorting gives descending names: "b" before "a".
        return other.name.compareTo(this.name)
    }
}
