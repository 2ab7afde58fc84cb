/*
 * Click handler that hides the new-animated-sticker dialog and opens a content picker limited to
 * GIFs, with a custom enter transition.
 */
package com.example.federico.stickercreator30

import android.content.Intent
import android.view.View

internal class PickGifListener
/**
 * Constructor
 */
internal constructor(private val mListener: RippleCompleteListener) : View.OnClickListener {

    override fun onClick(view: View) {
        val dialog = mListener.activity.findViewById<View>(R.id.newAnimatedStickerDialog)
        dialog.visibility = View.GONE
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/gif"
        // The chosen GIF comes back through the activity's onActivityResult, tagged with this
        // request code.
        mListener.activity.startActivityForResult(intent, mListener.activity.PICK_GIF_FOR_ANIMATED_STICKER)
        mListener.activity.overridePendingTransition(R.anim.new_sticker_in, R.anim.none_animation)
    }
}
