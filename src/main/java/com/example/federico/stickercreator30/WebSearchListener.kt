/*
 * Click handler that hides the new-animated-sticker dialog and launches WebSearchActivity for a
 * result, with a custom enter transition.
 */
package com.example.federico.stickercreator30

import android.content.Intent
import android.view.View

internal class WebSearchListener
/**
 * Constructor
 */
internal constructor(private val mListener: RippleCompleteListener) : View.OnClickListener {

    override fun onClick(view: View) {
        val dialog = mListener.activity.findViewById<View>(R.id.newAnimatedStickerDialog)
        dialog.visibility = View.GONE
        val i = Intent(Intent.ACTION_VIEW)
        // setClass makes the intent explicit, so WebSearchActivity opens directly rather than
        // being resolved through the ACTION_VIEW action.
        i.setClass(mListener.activity, WebSearchActivity::class.java)
        mListener.activity.startActivityForResult(i, mListener.activity.WEB_SEARCH)
        mListener.activity.overridePendingTransition(R.anim.new_sticker_in, R.anim.none_animation)
    }
}
