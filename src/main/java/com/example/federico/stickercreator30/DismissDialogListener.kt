/*
 * Click handler that only hides the new-animated-sticker dialog of the activity held by the given
 * RippleCompleteListener.
 */
package com.example.federico.stickercreator30

import android.view.View

internal class DismissDialogListener
internal constructor(private val mListener: RippleCompleteListener) : View.OnClickListener {

    override fun onClick(view: View) {
        val dialog = mListener.activity.findViewById<View>(R.id.newAnimatedStickerDialog)
        dialog.visibility = View.GONE
    }
}
