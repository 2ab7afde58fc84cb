/*
 * Lists sticker image files in a RecyclerView, showing each file name and loading the image with
 * Glide. A tap on a cell's ripple view goes to MainActivity.showStickersMenu with the path, the
 * whole data list and the position. data is a public var that other code can replace, and
 * getItemCount and fileNames read whichever list is current. onViewRecycled clears the recycled
 * cell's image and Glide request.
 */
package com.example.federico.stickercreator30.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.andexert.library.RippleView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.example.federico.stickercreator30.MainActivity
import com.example.federico.stickercreator30.R

class StickersMainScreenAdapter(private val context: Context, private val layoutResourceId: Int, var data: ArrayList<ImageItem>) :
    RecyclerView.Adapter<StickersMainScreenAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * The file name of each sticker in data, bound or not.
     */
    val fileNames : List<String> get() = data.map { it.title.substring(it.title.lastIndexOf("/") + 1) }

    inner class ViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        var imagePath: TextView = itemView.findViewById(R.id.textViewStickerPath)
        var image: ImageView = itemView.findViewById(R.id.image)
        var imageRipple: RippleView = itemView.findViewById(R.id.rippleImageGridView)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {}
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(layoutResourceId, parent, false)
        return ViewHolder(view)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        // Keeps the text after the last slash: "/a/b/cat.png" has its last slash at index 4,
        // giving "cat.png". A title with no slash gives -1 + 1 = 0, so it is shown whole.
        holder.imagePath.text = item.title.substring(item.title.lastIndexOf("/") + 1)
        val options = RequestOptions()
            .signature(ObjectKey(System.currentTimeMillis()))
            .priority(Priority.NORMAL)
            Glide.with(context)
                .load(item.title)
                .apply(options)
                .thumbnail(0.4f)
                .transition(DrawableTransitionOptions.withCrossFade(350))
                .into(holder.image)

        // item and position are captured at bind time. context must be a MainActivity.
        holder.imageRipple.setOnClickListener {
            (context as MainActivity).showStickersMenu(item.title, data, position)
        }

    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        // Clearing the Glide request cancels any pending load, so it cannot land in the ImageView
        // after the holder is reused.
        holder.image.setImageDrawable(null)
        Glide.with(context).clear(holder.image)
    }

}
