// Stand-in for Google Analytics for Firebase (com.google.firebase.analytics.FirebaseAnalytics): the served
// firebase-analytics AAR needs a closure of over ten measurement / Firebase AARs and a configured
// FirebaseApp, and its -ktx part is not served; this one records each event in the log (tag FirebaseAnalytics).
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "Logging event: $name, params: $params")
    }

    object Event {
        const val SELECT_ITEM = "select_item"
    }

    object Param {
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
    }

    internal companion object {
        val instance = FirebaseAnalytics()
    }
}
