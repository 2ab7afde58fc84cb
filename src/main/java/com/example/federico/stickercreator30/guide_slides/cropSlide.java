/*
 * Builds the first crop guide slide: it inflates crop_slide and has Glide load the raw resource
 * fg_selection into its image view. Glide.with(this) ties the load to this fragment's lifecycle.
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

public class cropSlide extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crop_slide, container, false);

        ImageView iv =  view.findViewById(R.id.fgTutorialimageView);
        // DiskCacheStrategy.NONE keeps Glide from writing this resource to its disk cache, so it
        // is decoded from the raw resource whenever it is not in memory.
        Glide.with(this)
                .load(R.raw.fg_selection)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .into(iv);

        // Inflated with attachToRoot false, so the host attaches this view itself.
        return view;
    }
}
