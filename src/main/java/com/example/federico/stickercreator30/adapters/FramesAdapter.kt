/*
 * Shows a list of frame images read from file paths, each decoded by Fresco at reduced size with
 * its 1-based frame number beside it. The ViewHolder looks up the drawee and the text view once,
 * and onBindViewHolder then fills them from the path at that position. Tapping a frame casts the
 * context to AnimatedStickerActivity and gives it the path and frame number, so the adapter must
 * be built with that activity as its context.
 */
package com.example.federico.stickercreator30.adapters

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.federico.stickercreator30.AnimatedStickerActivity
import com.example.federico.stickercreator30.R
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder

import java.io.File

class FramesAdapter(private val mContext: Context, private val layoutResourceId: Int,
                    private val data: ArrayList<String>) : RecyclerView.Adapter<FramesAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater =
            LayoutInflater.from(mContext)

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        i: Int
    ): ViewHolder {
        val view =
            mInflater.inflate(layoutResourceId, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(
        viewHolder: ViewHolder,
        position: Int
    ) {

        val itemPath = data[position]
        // ResizeOptions asks Fresco to decode each file down toward 125x125 instead of at full
        // size, which keeps a long strip of thumbnails light on memory.
        val request = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(File(itemPath)))
                .setResizeOptions(ResizeOptions(125,125)).build()

        // Passing the holder's previous controller lets Fresco reuse it when a recycled view is
        // rebound to a different path.
        val controller = Fresco.newDraweeControllerBuilder().setOldController(
                viewHolder.stickerDrawee.controller)
                .setImageRequest(request).build()
        viewHolder.stickerDrawee.controller = controller
        // The listener captures this bind's path and position. Frames are numbered position+1 here
        // and on screen, so the first path is frame 1.
        viewHolder.stickerDrawee.setOnClickListener { (mContext as AnimatedStickerActivity).editFrame(itemPath, position + 1) }
        viewHolder.frameNumberTextView.text = (position+1).toString()

    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        lateinit var stickerDrawee: SimpleDraweeView
        lateinit var frameNumberTextView: TextView


        init {
            stickerDrawee = itemView.findViewById(R.id.animatedStickerGridItem)
            frameNumberTextView = itemView.findViewById(R.id.frameNumberTextView)
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {

        }
    }
}
