/*
 * Shows sticker frames, given as image file paths, in a RecyclerView and hands the tapped frame's
 * path to the hosting activity. Each bind casts the untyped list's element to ImageItem and builds
 * a Fresco request for the file at its title, decoded at about 90 by 90. It then attaches a click
 * listener that calls chooseStickerFrame with that same title.
 */
package com.example.federico.stickercreator30.adapters

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.example.federico.stickercreator30.AnimatedStickerActivity
import com.example.federico.stickercreator30.R
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import java.io.File

class AnimatedRecycleViewStickerAdapter(private val context: Context,
                               private val layoutResourceId : Int,
                               private val data: ArrayList<*>)
    : RecyclerView.Adapter<AnimatedRecycleViewStickerAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(this.context)

    inner class ViewHolder (itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener{
        var stickerDrawee : SimpleDraweeView = itemView.findViewById(R.id.nestedStickerPackImageDrawee)
        init {
            itemView.setOnClickListener(this)
        }
        override fun onClick(view: View){

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = mInflater.inflate(layoutResourceId, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each element must be an ImageItem or this cast throws; its title is read as a file path,
        // not as a label.
        val currentStickerFrameItem: ImageItem = data[position] as ImageItem
        // ResizeOptions lets Fresco decode a downsampled bitmap near 90 by 90 instead of the
        // full-size frame, which keeps memory low when many thumbnails are on screen.
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(File(currentStickerFrameItem.title)))
                .setResizeOptions(ResizeOptions(90, 90)).build()
        // Passing the recycled view's old controller lets Fresco reuse it.
        val draweeController = Fresco.newDraweeControllerBuilder()
                .setOldController(holder.stickerDrawee.controller)
                .setImageRequest(imageRequest)
                .build()
        holder.stickerDrawee.controller = draweeController

        // This listener is set on every bind and replaces the one left on the recycled view. The
        // context must be an AnimatedStickerActivity, or the cast throws on tap.
        holder.stickerDrawee.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view : View) {
                (context as AnimatedStickerActivity).chooseStickerFrame((data[position] as ImageItem).title)
            }
        })

    }

    override fun getItemCount(): Int {
        return data.size
    }
}
