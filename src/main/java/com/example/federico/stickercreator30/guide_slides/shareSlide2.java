/*
 * Builds the third share guide slide: it inflates share_slide2 and has Glide load the raw resource
 * import_pack_done into its image view. Glide.with(this) ties the load to this fragment's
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

public class shareSlide2 extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.share_slide2, container, false);
        ImageView iv = view.findViewById(R.id.share2TutorialimageView);
        // DiskCacheStrategy.NONE means no disk cache entry is written, so the resource is decoded
        // again whenever it is not in memory.
        Glide.with(this)
                .load(R.raw.import_pack_done)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .into(iv);
        // Inflated without attaching to container, so the host adds this view.
        return view;
    }
}
