/*
 * Fills a list with sticker packs, one row per pack: the pack's name above a horizontal strip of
 * its preview stickers. Rows are recycled through a holder kept in the row's tag. Every call to
 * getView builds a fresh layout manager and AnimatedRecycleViewStickerAdapter for the strip, using
 * DataGetter's preview data for the pack's path and ".webp".
 */
package com.example.federico.stickercreator30.adapters

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.federico.stickercreator30.R
import com.example.federico.stickercreator30.utility.DataGetter

class AnimatedStickerNestedPackAdapter (private val mContext: Context,
                                        private val layoutResourceId: Int,
                               val data: ArrayList<*>) : ArrayAdapter<Any>(mContext, layoutResourceId, data as MutableList<Any>) {

    inner class ViewHolder{
        var packTitle: TextView? = null
        var stickersGrid: RecyclerView? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row: View
        val holder: ViewHolder

        // Only new rows inflate and look up their views; a reused row gets its holder back from
        // the tag set here.
        if (convertView == null) {
            row = (mContext as Activity).layoutInflater.inflate(layoutResourceId, parent, false)
            holder = ViewHolder()
            holder.packTitle = row.findViewById(R.id.nestedPackNameTextView)
            holder.stickersGrid= row.findViewById(R.id.nestedPackStickersRecycleView)
            row.tag = holder

        } else {
            row = convertView
            holder = row.tag as ViewHolder
        }

        val packItem: PackItemWhatsApp = data[position] as PackItemWhatsApp

        // Keeps the text after the last slash, so "packs/cats" gives "cats". With no slash,
        // lastIndexOf returns -1, so the whole title is kept.
        val packName= packItem.title.substring(packItem.title.lastIndexOf("/")+1)

        holder.packTitle!!.text= packName

        holder.stickersGrid!!.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
        val nestedAdapter = AnimatedRecycleViewStickerAdapter(mContext, R.layout.nested_stickerpack_item,DataGetter.getPreviewStickersData(packItem.title,".webp"))
        holder.stickersGrid!!.adapter = nestedAdapter

        return row
    }
}
