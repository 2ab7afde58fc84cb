// Stand-in for Cloud Storage for Firebase (com.google.firebase.storage), which the registry does not
// serve: the bucket is the local cloud folder (com.google.firebase.LocalCloud); downloadUrl answers an
// http URL on 127.0.0.1 served by LocalStorageServer, or fails when the file does not exist.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.LocalCloud
import java.io.FileNotFoundException

class FirebaseStorage private constructor() {
    var maxDownloadRetryTimeMillis: Long = 600_000
    var maxOperationRetryTimeMillis: Long = 120_000

    val reference: StorageReference
        get() = StorageReference("")

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}

class StorageReference internal constructor(private val path: String) {

    fun child(pathString: String) =
        StorageReference("$path/$pathString".split('/').filter { it.isNotEmpty() }.joinToString("/"))

    val downloadUrl: Task<Uri>
        get() = if (LocalCloud.resolve(path)?.isFile == true)
            Tasks.forResult(Uri.parse(LocalStorageServer.urlOf(path)))
        else
            Tasks.forException(FileNotFoundException("Object does not exist at location: $path"))
}
