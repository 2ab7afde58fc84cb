/*
 * Supplies the first page of the animated-sticker guide: a fragment that inflates its layout and
 * has Glide load a raw animation resource into the image view.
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

class AnimatedSlide1 : Fragment()
{

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View?
    {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.animated_slide1, container, false)

        val gifImageView = view!!.findViewById<ImageView>(R.id.animatedSticker1TutorialimageView)

        // Glide.with(this) ties the request to this fragment's lifecycle, so loading pauses or is
        // cleared along with it. DiskCacheStrategy.NONE keeps the resource out of Glide's disk
        // cache, so each load decodes it again from the raw resource.
        Glide.with(this).load(R.raw.animated_guide_1).apply(
                RequestOptions
                        .diskCacheStrategyOf(DiskCacheStrategy.NONE)
        ).into(gifImageView)


        return view
    }
}
