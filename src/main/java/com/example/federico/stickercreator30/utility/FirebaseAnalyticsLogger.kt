/*
 * Sends one Firebase Analytics `SELECT_ITEM` event per `log` call, using the `LogItem`'s id and
 * name as the item parameters.
 */
package com.example.federico.stickercreator30.utility

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent

class FirebaseAnalyticsLogger(private var logger : FirebaseAnalytics) {

    fun log(logItem: LogItem) {
        logger.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
            param(FirebaseAnalytics.Param.ITEM_ID, logItem.id)
            param(FirebaseAnalytics.Param.ITEM_NAME, logItem.name)
        }
    }

}
