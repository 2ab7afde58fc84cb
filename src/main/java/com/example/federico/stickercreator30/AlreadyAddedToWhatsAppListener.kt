/*
 * Click handler that only writes a debug log entry and changes nothing else when tapped.
 */
package com.example.federico.stickercreator30

import android.util.Log
import android.view.View

object AlreadyAddedToWhatsAppListener: View.OnClickListener {
    override fun onClick(v: View?) {
        Log.d("uploadingToWhatsApp", "Nothing to do. Already added to Whatsapp")
    }
}
