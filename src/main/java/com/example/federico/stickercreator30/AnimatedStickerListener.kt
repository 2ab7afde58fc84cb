/*
 * Click handler that hides the new-animated-sticker dialog and opens AnimatedStickerActivity with
 * the current pack path, reaching both through the activity held by the given
 * RippleCompleteListener.
 */
package com.example.federico.stickercreator30

import android.content.Intent
import android.view.View

internal class AnimatedStickerListener
/**
 * Constructor
 */
internal constructor(private val mListener: RippleCompleteListener) : View.OnClickListener {

    override fun onClick(view: View) {
        val dialog = mListener.activity.findViewById<View>(R.id.newAnimatedStickerDialog)
        dialog.visibility = View.GONE
        val intent = Intent(mListener.activity.applicationContext, AnimatedStickerActivity::class.java)
        // The path is force-unwrapped, so a missing current pack path throws before any activity
        // is started.
        intent.putExtra("pack_path", mListener.activity.mainActivityConfig.currentStickerPathPack!!)
        mListener.activity.startActivity(intent)
    }
}
