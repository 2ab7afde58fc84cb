// Stand-in for Firebase Auth (com.google.firebase.auth), which the registry does not serve: anonymous
// sign-in only, with a user whose uid is made locally; the user lasts as long as the process.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInAnonymously(): Task<AuthResult> {
        currentUser = FirebaseUser(UUID.randomUUID().toString().replace("-", ""))
        return Tasks.forResult(AuthResult())
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String)

class AuthResult internal constructor()
