/*
 * Shows sticker image files in a RecyclerView through Fresco and hands the path of a tapped
 * sticker to MainActivity.choosedStickerToAddToPack. The RecyclerView calls onCreateViewHolder to
 * inflate layoutResourceId once per cell, then calls onBindViewHolder for each position.
 * onBindViewHolder reads the file path from the ImageItem at that index of data and points the
 * cell's drawee at it.
 */
package com.example.federico.stickercreator30.adapters

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.example.federico.stickercreator30.MainActivity
import com.example.federico.stickercreator30.R
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import java.io.File

open class RecycleViewStickersAdapter
/**
 * data is typed ArrayList<*>, but every element is cast to ImageItem on bind, so any other element
 * type throws ClassCastException there.
 */
constructor(private val mContext: Context, private val layoutResourceId: Int, private val data: ArrayList<*>) :
    RecyclerView.Adapter<RecycleViewStickersAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(layoutResourceId, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val uri = Uri.fromFile(File((data[position] as ImageItem).title));
        // ResizeOptions(90, 90) has Fresco decode a reduced bitmap of about 90x90 pixels, not the
        // full-size file.
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(
            ResizeOptions(90, 90)).build();
        // Create an draweeController that will help us to manipulate the image
        val draweeController = Fresco.newDraweeControllerBuilder()
            .setOldController(holder.stickerDrawee.controller)
            .setImageRequest(imageRequest)
            .build()
        holder.stickerDrawee.controller = draweeController

        // The listener sits on the drawee rather than the item view, so a tap on the image is
        // handled here. The no-op onClick below does not handle it. mContext must be a
        // MainActivity.
        holder.stickerDrawee.setOnClickListener {
            (mContext as MainActivity).choosedStickerToAddToPack((data[position] as ImageItem).title) }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class ViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        var stickerDrawee: SimpleDraweeView

        init {
            stickerDrawee = itemView.findViewById(R.id.nestedStickerPackImageDrawee)
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {}
    }

}
