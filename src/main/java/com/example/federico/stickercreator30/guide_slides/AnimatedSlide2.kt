/*
 * Supplies the second page of the animated-sticker guide, built the same way as AnimatedSlide1 but
 * with its own layout, image view id and raw animation.
 */
package com.example.federico.stickercreator30.guide_slides

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.example.federico.stickercreator30.R

class AnimatedSlide2 : Fragment()
{

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View?
    {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.animated_slide2, container, false)

        val gifImageView = view!!.findViewById<ImageView>(R.id.animatedSticker1TutorialimageView2)


        // Glide is bound to this fragment's lifecycle and bypasses the disk cache, so the
        // animation is decoded from R.raw.animated_guide_2 on every load.
        Glide.with(this).load(R.raw.animated_guide_2).apply(
                RequestOptions
                        .diskCacheStrategyOf(DiskCacheStrategy.NONE)
        ).into(gifImageView)


        return view
    }


}
