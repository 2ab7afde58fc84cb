/*
 * Shows web GIF search results as previews loaded with Glide, and hands a tapped result back to
 * the owning WebSearchActivity. setUpNewData can swap the whole list, after which every row is
 * rebound. Each holder keeps the model it was last bound to, so a tap acts on whatever item
 * currently occupies that recycled row.
 */
package com.example.federico.stickercreator30.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.federico.stickercreator30.R
import com.example.federico.stickercreator30.WebSearchActivity
import com.example.federico.stickercreator30.models.GifWebModel

class GifWebResearchAdapter(private val mContext: WebSearchActivity, private val layoutResourceId: Int,
                            private var data: ArrayList<GifWebModel>) : RecyclerView.Adapter<GifWebResearchAdapter.ViewHolder>() {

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

        val item = data[position]
        // onClick reads this field, and rebinding overwrites it whenever the row is recycled for
        // another position.
        viewHolder.gifWebModel = item
        // Only the preview field is loaded for display; the whole model goes to the activity on a
        // tap.
        Glide.with(mContext)
                .load(item.preview)
                .into(viewHolder.gifImageView)

    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        lateinit var gifImageView: ImageView
        var gifWebModel: GifWebModel? = null

        init {
            gifImageView = itemView.findViewById(R.id.image_gif)
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // onBindViewHolder sets gifWebModel before the row is visible to tap.
            mContext.downloadGifFromUrl(gifWebModel!!)
        }
    }

    /**
     * Replaces the list reference rather than its contents. notifyDataSetChanged then makes
     * getItemCount and every bound row read the new list.
     */
    fun setUpNewData(data: ArrayList<GifWebModel>) {
        this.data = data
        this.notifyDataSetChanged()
    }
}
