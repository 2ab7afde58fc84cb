/*
 * Builds the third crop guide slide: it inflates crop_slide2 and has Glide load the raw resource
 * bg_selection into its image view. Glide.with(this) ties the load to this fragment's lifecycle.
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

public class cropSlide2 extends Fragment {

    @Nullable
    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.crop_slide2, container, false);

        ImageView iv = view.findViewById(R.id.bgTutorialimageView);
        // DiskCacheStrategy.NONE skips Glide's disk cache, so the raw resource is decoded again
        // whenever it is not held in memory.
        Glide.with(this)
                .load(R.raw.bg_selection)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .into(iv);

        // Returned unattached, since inflate was called with attachToRoot false.
        return view;
    }
}
