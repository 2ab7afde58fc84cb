/*
 * Lists sticker packs in rows that show a preview image, the pack path and the pack name, plus a
 * ripple button that opens a pack menu. Each element of data is a PackItemWhatsApp whose title is
 * the pack path. The context must be a MainActivity, because it is cast to Activity to inflate
 * rows and to MainActivity to open the menu.
 */
package com.example.federico.stickercreator30.whatsAppStickers.myWhatsAppUtil;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.example.federico.stickercreator30.MainActivity;
import com.example.federico.stickercreator30.R;
import com.example.federico.stickercreator30.adapters.PackItemWhatsApp;
import com.example.federico.stickercreator30.utility.GlideApp;

import java.util.ArrayList;

public class WhatsappPackAdapter extends ArrayAdapter {
	private Context context;
	private int layoutResourceId;
	private ArrayList data;
	
	public WhatsappPackAdapter(Context context, int layoutResourceId, ArrayList data){
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	static class ViewHolder {
		ImageView previewPackimageView;
		TextView packTitle;
        TextView fullpath;
        RippleView menuPack;
	}

	@Override
	public View getView(final int pos, final View convertView, ViewGroup parent){
		
		View row = convertView;
		ViewHolder holder = null;


		// Child views are looked up once per inflated row and kept in the row tag, so recycled
		// rows skip the lookups.
		if(row == null){
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.packTitle = row.findViewById(R.id.stickerPackNametextView);
            holder.fullpath = row.findViewById(R.id.fullPathToPackTextView);
            holder.previewPackimageView = row.findViewById(R.id.previewStickerPackimageView);
			holder.menuPack = row.findViewById(R.id.ripplePackItem);
            row.setTag(holder);
		}else{
			holder = (ViewHolder) row.getTag();
		}
        
        final PackItemWhatsApp item = (PackItemWhatsApp) data.get(pos);

		// For a title of "packs/Cats", the path label shows "packs/Cats" and the name label shows
		// "Cats". A title without a slash gives lastIndexOf -1, so the name is the whole title.
		holder.fullpath.setText(item.getTitle());
        // the pack name is the last segment of the pack path
        holder.packTitle.setText(item.getTitle().substring(item.getTitle().lastIndexOf("/")+1));

        // The listener is set again on every bind, so a recycled row calls back with its current
        // item and position. The view passed on is the original convertView argument, which is
        // null for a freshly inflated row.
        holder.menuPack.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    ((MainActivity) context).showStickerPackMenu(item.getTitle(), data, pos, convertView);
                }
            });

		// The preview loads first at 55% size as a thumbnail, cross-fades in, and is neither read
		// from nor written to Glide's disk cache.
		GlideApp.with(context).load(item.getImage()).thumbnail(0.55f).transition(DrawableTransitionOptions.withCrossFade()).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into((ImageView) row.findViewById(R.id.previewStickerPackimageView));
          
		return row;
	}
	
	/**
	 * Returns the same list instance given to the constructor, not a copy.
	 */
	public ArrayList getData(){
		return data;
	}
	
	
}
