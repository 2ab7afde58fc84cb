// Stand-in helper shared by the Firestore and Storage stand-ins: the local folder that plays the cloud
// project. Documents are <folder>/<collection>/<document>.json, Storage files are <folder>/<path>.
// The folder is the system property "stickercreator.cloud.dir", by default the project's cloud/ folder.
package com.google.firebase

import java.io.File

internal object LocalCloud {
    const val DIR_PROPERTY = "stickercreator.cloud.dir"

    val folder: File
        get() = File(System.getProperty(DIR_PROPERTY)
            ?: "cloud")

    /** The file at a slash-separated path inside the folder, or null for a path that leaves it. */
    fun resolve(path: String): File? {
        val root = folder.canonicalFile
        val file = File(root, path).canonicalFile
        return if (file.path.startsWith(root.path + File.separator)) file else null
    }
}
