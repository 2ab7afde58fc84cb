/*
 * Lists sticker files for MainActivity as animated previews, each shown with the emoji string
 * assigned to it. Entries of data are cast to ImageItem, and their title is used as a file path.
 * emojis is a parallel list matched by index and may be null or shorter than data. A row whose
 * index has no emoji shows an empty string. Tapping a preview passes its position to
 * setUpPreviewStickersOnClick.
 */
package com.example.federico.stickercreator30.adapters

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.example.federico.stickercreator30.MainActivity
import com.example.federico.stickercreator30.R
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.vanniktech.emoji.EmojiTextView

import java.io.File

class GridAdapterPreviewStickers(private val activity: MainActivity, private val layoutResourceId: Int,
                                 private val data: ArrayList<*>, private val emojis: ArrayList<String>?) : RecyclerView.Adapter<GridAdapterPreviewStickers.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(activity)


    /**
     * Throws ClassCastException if the entry at position is not an ImageItem.
     */
    fun getItem(position: Int): String {
        return (data[position] as ImageItem).title
    }

    /**
     * Example: with two emojis, position 1 returns emojis[1], and position 2 returns "" because
     * size > position fails.
     */
    fun getStickerEmoji(position: Int): String {

        var emoji = ""

        if (emojis != null && emojis.size > position){
            emoji = emojis[position]
        }

        return emoji
    }




    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(layoutResourceId, parent, false)
        return ViewHolder(view)
    }

    // binds the data to the drawee view in each row
    override fun onBindViewHolder(holder: ViewHolder, position: Int)
    {
        // No old controller is passed, so each bind builds a fresh one. Auto-play starts animated
        // files as soon as they load.
        holder.draweeView.controller = Fresco.newDraweeControllerBuilder()
                .setUri(Uri.fromFile(File(getItem(position)))).setAutoPlayAnimations(true).build()

        holder.draweeView.setOnClickListener { activity.setUpPreviewStickersOnClick(position) }

        // This is the same bounds rule as getStickerEmoji, since size-1 >= position equals size >
        // position. Clearing the text in the other branches stops a recycled row from keeping the
        // previous sticker's emoji.
        if (emojis != null){
            if (emojis!!.size-1 >= position){
                holder.stickerEmojis.text = emojis[position]
            } else holder.stickerEmojis.text = ""
        } else holder.stickerEmojis.text = ""

    }

    /**
     * Ids are just positions, so an item's id changes if the list order changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemCount(): Int {
        return data!!.size
    }



    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        lateinit var stickerEmojis: EmojiTextView
        lateinit var draweeView: SimpleDraweeView


        init {
            stickerEmojis = itemView.findViewById<EmojiTextView>(R.id.stickerAssignedEmojis)
            draweeView = itemView.findViewById<SimpleDraweeView>(R.id.stickerPreviewDrawee)
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {

        }
    }



}
