/*
 * Shows imported images in SettingsActivity, loading each one with Glide from its ImageItem title.
 * Tapping an image asks the activity to launch its remove dialog with that path, the items list
 * and the position, so the context must be a SettingsActivity. items holds the very list passed
 * in, not a copy.
 */
package com.example.federico.stickercreator30.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.example.federico.stickercreator30.R
import com.example.federico.stickercreator30.SettingsActivity

class RecycleAdapterImportedImage(private val mContext: Context, private val layoutResourceId: Int, data: ArrayList<*>) : RecyclerView.Adapter<RecycleAdapterImportedImage.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    val items: ArrayList<*> = data

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(layoutResourceId, parent, false)
        return ViewHolder(view)
    }

    // binds the data to the imageview in each row
    override fun onBindViewHolder(holder: ViewHolder, position: Int)
    {

        // image item, store path
        val item = items[position] as ImageItem


        // The signature is the current time, so each bind gets a new cache key and Glide reads the
        // file again instead of reusing a cached image. This lets a file replaced at the same path
        // show its new content. Low priority lets other pending requests go first.
        val options = RequestOptions()

                .signature(ObjectKey(System.currentTimeMillis()))
                .priority(Priority.LOW)

        // The title is loaded as a path and faded in over 300 ms.
        Glide.with(mContext)
                .load(item.title)
                .apply(options)
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .into(holder.stickerImageView!!)

        // The listener captures the position at bind time and passes it along with the shared
        // list.
        holder.stickerImageView!!.setOnClickListener {

            (mContext as SettingsActivity).launchRemoveDialog(item.title, items, position)


        }
    }

    override fun getItemCount(): Int {
        return items!!.size
    }



    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        lateinit var stickerImageView: ImageView

        init {
            stickerImageView = itemView.findViewById<ImageView>(R.id.nestedStickerImage)
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {

        }
    }



}
