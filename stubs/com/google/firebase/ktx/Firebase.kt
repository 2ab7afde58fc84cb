// Stand-in for com.google.firebase.ktx.Firebase (firebase-common-ktx): the receiver of Firebase.analytics.
package com.google.firebase.ktx

object Firebase
