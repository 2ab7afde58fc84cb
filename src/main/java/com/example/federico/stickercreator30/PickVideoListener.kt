/*
 * Click handler that hides the new-animated-sticker dialog and opens a content picker for videos,
 * with a custom enter transition.
 */
package com.example.federico.stickercreator30

import android.content.Intent
import android.view.View

internal class PickVideoListener
/**
 * Constructor
 */
internal constructor(private val mListener: RippleCompleteListener) : View.OnClickListener {

    override fun onClick(view: View) {
        val dialog = mListener.activity.findViewById<View>(R.id.newAnimatedStickerDialog)
        dialog.visibility = View.GONE
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        // Any video MIME subtype is accepted.
        intent.type = "video/*"
        // The picked video returns through the activity's onActivityResult under this request
        // code.
        mListener.activity.startActivityForResult(intent, mListener.activity.PICK_VIDEO_FOR_ANIMATED_STICKER)
        mListener.activity.overridePendingTransition(R.anim.new_sticker_in, R.anim.none_animation)
    }
}
