/*
 * Signs the user in to Firebase anonymously when no one is signed in yet and reports the resulting
 * user through a callback.
 */
package com.example.federico.stickercreator30.utility

import android.app.Activity
import android.util.Log

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

class CloudAuth {
    companion object {
        /**
         * The callback runs once: straight away with the current user if one exists, otherwise
         * after the anonymous sign-in finishes, with the new user on success or null on failure.
         */
        fun anonySignIn (activity: Activity, afterSignIn: (FirebaseUser?) -> Unit) {
            val auth = FirebaseAuth.getInstance()
            if (auth.currentUser != null) {       //sign in already
                afterSignIn.invoke(auth.currentUser)
                Log.d("CloudAuth", "User already sign in: ${auth.currentUser!!.uid}")
            } else {
                // Passing the activity scopes the listener to it, so Play services removes it when
                // the activity stops.
                auth.signInAnonymously().addOnCompleteListener(activity, object: OnCompleteListener<AuthResult> {
                        override fun onComplete(task: Task<AuthResult>) {
                            if (task.isSuccessful) {
                                val user = auth.currentUser
                                Log.d("CloudAuth", "Sign in: ${auth.currentUser!!.uid}")
                                afterSignIn.invoke(user)
                            } else {
                                Log.e("CloudAuth", "Error while SIGN-IN")
                                afterSignIn.invoke(null)
                            }
                        }
                    })
            }
        }
    }
}
