/*
 * Builds the second share guide slide: it inflates share_slide1 and has Glide load the raw
 * resource tap_on_bottom_button into its image view. Glide.with(this) ties the load to this
 * fragment's lifecycle.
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

public class shareSlide1 extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.share_slide1, container, false);
        ImageView iv = view.findViewById(R.id.share1TutorialimageView);
        // DiskCacheStrategy.NONE stops Glide from caching this on disk, so each load it is missing
        // from memory reads the raw resource again.
        Glide.with(this)
                .load(R.raw.tap_on_bottom_button)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .into(iv);
        // Left unattached for the host to add, as attachToRoot was false.
        return view;
    }
}
