/*
 * Supplies sticker pack rows to an AdapterView. Each row shows the pack's full path, its last path
 * segment as a name, an animated marker and a Glide preview. When the ripple on a row completes,
 * MainActivity.showStickerPackMenu opens. getView follows the view-holder pattern: it inflates and
 * looks up views only when convertView is null, and otherwise takes the ViewHolder stored in the
 * row's tag. data is also handed to the ArrayAdapter superclass. addAll replaces its contents
 * instead of appending.
 */
package com.example.federico.stickercreator30.adapters

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.andexert.library.RippleView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.example.federico.stickercreator30.MainActivity
import com.example.federico.stickercreator30.R

class WhatsappPackAdapter
constructor(
    private val mContext: Context,
    private val layoutResourceId: Int,
    val data: ArrayList<PackItemWhatsApp>
) : ArrayAdapter<Any>(mContext, layoutResourceId, data) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var row = convertView
        val holder: ViewHolder
        // No recycled row: inflate one and cache its child views once in a new ViewHolder, so
        // later binds skip findViewById.
        if (row == null) {
            val inflater = (mContext as Activity).layoutInflater
            row = inflater.inflate(layoutResourceId, parent, false)
            holder = ViewHolder()
            holder.packTitle = row!!.findViewById(R.id.stickerPackNametextView)
            holder.fullpath = row.findViewById(R.id.fullPathToPackTextView)
            holder.previewPackimageView = row.findViewById(R.id.previewStickerPackimageView)
            // menuPack is dereferenced with !! on every bind, so the layout must contain this view.
            holder.menuPack= row.findViewById(R.id.ripplePackItem)
            holder.stickerIsAnimated = row.findViewById(R.id.stickerIsAnimated)
            // The tag is how the else branch finds these views again when this row comes back as
            // convertView.
            row.setTag(holder)
        } else {
            holder = row.tag as ViewHolder
        }

        val item = data[position]
        holder.fullpath!!.text = item.title
        // E.g. "/p/packs/cats" shows as "cats"; with no slash the whole title shows.
        holder.packTitle!!.text = item.title.substring(item.title.lastIndexOf("/") + 1)

        // The listener below fires only after the ripple animation finishes. convertView passed to
        // it is null when this row was just inflated.
        holder.menuPack!!.rippleDuration = 100
        holder.menuPack!!.setOnRippleCompleteListener{
            (mContext as MainActivity).showStickerPackMenu(item.title, data, position, convertView)
        }

        // Both branches set visibility, so a reused row never keeps the previous item's marker
        // state.
        if (item.animated)
            holder.stickerIsAnimated!!.visibility = View.VISIBLE
        else
            holder.stickerIsAnimated!!.visibility = View.GONE

        //Glide
        Glide.with(this.mContext)
            .load(item.image)
            .thumbnail(0.5f)
            .transition(DrawableTransitionOptions.withCrossFade())
            .apply( RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE ))
            .into(row.findViewById<ImageView>(R.id.previewStickerPackimageView))

        return row
    }

    // Replaces the list contents and redraws instead of using ArrayAdapter's append. The argument
    // must be an ArrayList<PackItemWhatsApp>, or the cast throws.
    override fun addAll(collection: MutableCollection<out Any>) {
        data.clear()
        data.addAll(collection as ArrayList<PackItemWhatsApp>)
        notifyDataSetChanged()
    }

    // Fields start null and are filled once when the row is inflated. getView then dereferences
    // them with !!.
    class ViewHolder {
        var packTitle: TextView? = null
        var fullpath: TextView? = null
        var previewPackimageView: ImageView? = null
        var menuPack: RippleView? = null
        var stickerIsAnimated: View? = null
    }

}
