/*
 * Builds the second crop guide slide: it inflates crop_slide1 and has Glide load the raw resource
 * change_crop_mode into its image view. Glide.with(this) ties the load to this fragment's
 * lifecycle.
 */
package com.example.federico.stickercreator30.guide_slides;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.federico.stickercreator30.R;

public class cropSlide1 extends Fragment {

    @Nullable
    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.crop_slide1, container, false);
        ImageView iv = view.findViewById(R.id.modeTutorialimageView);
        // With DiskCacheStrategy.NONE nothing is written to Glide's disk cache; the resource is
        // decoded again whenever the memory cache lacks it.
        Glide.with(this)
                .load(R.raw.change_crop_mode)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .into(iv);

        // Not attached to container here; the host adds the view.
        return view;
    }
}
