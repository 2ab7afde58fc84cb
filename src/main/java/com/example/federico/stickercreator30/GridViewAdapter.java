/*
 * Binds a list of ImageItem entries to grid cells. Each cell shows the text after the last '/' of
 * the item's title and loads that title as an image path through Glide. A tap hands the item, the
 * whole list and its position to MainActivity. Rows are recycled, and their child views are cached
 * in a ViewHolder stored as the row's tag. getFileNames rebuilds the same short names from the
 * list on demand.
 */
package com.example.federico.stickercreator30;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.example.federico.stickercreator30.adapters.ImageItem;
import com.example.federico.stickercreator30.utility.GlideApp;

import java.util.ArrayList;

public class GridViewAdapter extends ArrayAdapter {
    private Context context;
    private int layoutResourceId;
    private ArrayList data;
    private ArrayList<String> fileNames= new ArrayList<String>();

    public GridViewAdapter(Context context, int layoutResourceId, ArrayList imageList) {
        super(context, layoutResourceId, imageList);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = imageList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        final ImageItem item;
        if (row == null) {
            // The context must be an Activity to inflate rows, and a MainActivity for the click
            // handler's cast to succeed.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.imagePath = row.findViewById(R.id.textViewStickerPath);
            holder.image = row.findViewById(R.id.image);
            holder.imageRipple = row.findViewById(R.id.rippleImageGridView);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        item = (ImageItem) data.get(position);
        // For "/sdcard/stickers/cat.png" this shows "cat.png". A title without '/' gives
        // lastIndexOf -1, so the whole title is shown.
        holder.imagePath.setText(item.getTitle().substring(item.getTitle().lastIndexOf("/") + 1));
        // A signature built from the current time gives every bind a new cache key. Glide
        // therefore reloads the file each time instead of showing a cached image, so a file
        // rewritten at the same path appears updated.
        RequestOptions options = new RequestOptions()
                .signature(new ObjectKey(System.currentTimeMillis()))
                .priority(Priority.HIGH);



        // A half-size thumbnail is shown first, then the full image cross-fades in over 600 ms.
        GlideApp.with(context)
                .load(item.getTitle())
                .apply(options)
                .thumbnail(0.5f)
                .transition(DrawableTransitionOptions.withCrossFade(600))
                .into(holder.image);

        /**
         * onClick ripple image in image grid view to show the stickers menu
         */
        holder.imageRipple.setOnClickListener(new View.OnClickListener() {
            // The listener is replaced on every bind, so a recycled row always reports its current
            // item and position.
            @Override
            public void onClick(View view) {
                ((MainActivity)context).showStickersMenu(item.getTitle(),data,position,convertView);
            }
        });

        return row;
    }

    // The file name of each item in data, shown or not.
    public ArrayList getFileNames(){
        // Clearing first stops repeated calls from piling up duplicates. The same list instance is
        // returned each time, so a caller holding it sees later rebuilds.
        fileNames.clear();
        for (Object o : data) {
            String title = ((ImageItem) o).getTitle();
            fileNames.add(title.substring(title.lastIndexOf("/") + 1));
        }
        return fileNames;
    }
    public ArrayList getData(){
        return data;
    }

    static class ViewHolder {
        TextView imagePath;
        ImageView image;
        RippleView imageRipple;
    }
}
