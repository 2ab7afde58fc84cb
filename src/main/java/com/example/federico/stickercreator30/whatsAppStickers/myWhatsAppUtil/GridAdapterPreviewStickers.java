/*
 * Shows a grid of sticker previews, each an image file with an optional emoji label. getItem reads
 * the title of the ImageItem at a position, and getView treats that title as a file path for the
 * drawee. Emojis are matched to stickers by index in a separate list that may be null or shorter
 * than data.
 */
package com.example.federico.stickercreator30.whatsAppStickers.myWhatsAppUtil;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.example.federico.stickercreator30.ImageItem;
import com.example.federico.stickercreator30.R;
import com.facebook.drawee.view.SimpleDraweeView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.io.File;
import java.util.ArrayList;

public class GridAdapterPreviewStickers extends ArrayAdapter {
	private Context context;
	private int layoutResourceId;
	private ArrayList data;
	private ArrayList<String> emojis;


	public GridAdapterPreviewStickers(Context context, int layoutResourceId, ArrayList data, ArrayList emojis) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		this.emojis = emojis;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
		}

		holder = new ViewHolder(convertView.findViewById(R.id.stickerPreviewDrawee),
				convertView.findViewById(R.id.stickerAssignedEmojis));
		// The item title is read as a filesystem path, so each ImageItem title must be the full
		// path to the sticker image.
		holder.draweeView.setImageURI(Uri.fromFile(new File(getItem(position))));

        // stickers without an assigned emoji show an empty label
        if(emojis != null){
            // Guards against an emojis list shorter than data: with three emojis, position 2 gets
            // emojis.get(2), while position 3 fails 2 >= 3 and gets an empty label.
            if((emojis.size() - 1) >= position){
                holder.stickerEmojis.setText(emojis.get(position));
            }else {
                holder.stickerEmojis.setText("");
            }
        }else {
            holder.stickerEmojis.setText("");
        }

		return convertView;
    }

	@Override
	public int getCount() {
		return this.data.size();
	}

	@Override
	public String getItem(int position) {
		return ((ImageItem) data.get(position)).getTitle();
	}

	/**
	 * Unlike getView, this makes no null or size check, so emojis must be non-null and hold at
	 * least position + 1 entries.
	 */
	public String getStickerEmoji(int position){
		return this.emojis.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class ViewHolder{
		SimpleDraweeView draweeView;
		EmojiconTextView stickerEmojis;


		public ViewHolder(SimpleDraweeView draweeView, EmojiconTextView stickerEmojisTxt) {
			this.draweeView = draweeView;
			this.stickerEmojis = stickerEmojisTxt;
		}
	}
}
