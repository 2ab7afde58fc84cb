// Stand-in for Cloud Firestore (com.google.firebase.firestore), which the registry does not serve:
// collection(..).document(..).get() answers from the JSON file <collection>/<document>.json in the
// local cloud folder (com.google.firebase.LocalCloud); a missing file is a document that does not exist.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.LocalCloud
import org.json.JSONObject

class FirebaseFirestore private constructor() {
    fun collection(collectionPath: String) = CollectionReference(collectionPath)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

class CollectionReference internal constructor(private val path: String) {
    fun document(documentPath: String) = DocumentReference("$path/$documentPath")
}

class DocumentReference internal constructor(private val path: String) {
    fun get(): Task<DocumentSnapshot> = try {
        val file = LocalCloud.resolve("$path.json") ?: throw IllegalArgumentException("Invalid document path: $path")
        Tasks.forResult(DocumentSnapshot(if (file.isFile) JSONObject(file.readText()) else null))
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}
