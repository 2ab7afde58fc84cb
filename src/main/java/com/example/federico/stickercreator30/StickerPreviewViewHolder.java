/*
 * Holds the sticker_preview image view of one RecyclerView row, looked up once when the holder is
 * created.
 */
package com.example.federico.stickercreator30;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;

public class StickerPreviewViewHolder extends RecyclerView.ViewHolder {
    public SimpleDraweeView stickerPreviewView;

    StickerPreviewViewHolder(View v) {
        super(v);
        stickerPreviewView = v.findViewById(R.id.sticker_preview);
    }
}
