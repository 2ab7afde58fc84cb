/*
 * Builds the first share guide slide: it inflates share_slide and has Glide load the raw resource
 * open_settings_screen into its image view. Glide.with(this) ties the load to this fragment's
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

public class shareSlide extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.share_slide, container, false);
        ImageView iv = view.findViewById(R.id.shareTutorialimageView);
        // With DiskCacheStrategy.NONE Glide keeps no disk copy, so the resource is decoded again
        // whenever memory no longer holds it.
        Glide.with(this)
                .load(R.raw.open_settings_screen)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .into(iv);
        // The host attaches this view, because inflate was given attachToRoot false.
        return view;
    }
}
