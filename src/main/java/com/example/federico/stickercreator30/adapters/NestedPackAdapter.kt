/*
 * Builds one list row per sticker pack, holding the pack name and a horizontal RecyclerView of its
 * stickers. Rows use the convertView and tag holder pattern, so findViewById runs only when a row
 * is first inflated. The context must be an Activity, because its layout inflater comes from it.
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

class NestedPackAdapter(private val mContext: Context, private val layoutResourceId: Int, val data: ArrayList<*>, private val dataGetter : DataGetter) : ArrayAdapter<Any>(mContext, layoutResourceId, data as MutableList<Any>) {

    inner class ViewHolder {
        var packTitle: TextView? = null
        var stickersGrid: RecyclerView? = null
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val row: View
        val holder: ViewHolder

        if (convertView == null) {
            val inflater = (mContext as Activity).layoutInflater
            row = inflater.inflate(layoutResourceId, parent, false)

            holder = ViewHolder()
            holder.packTitle = row.findViewById(R.id.nestedPackNameTextView)
            holder.stickersGrid = row.findViewById(R.id.nestedPackStickersRecycleView)

            row.tag = holder
        } else {
            row = convertView
            holder = convertView.tag as ViewHolder
        }

        val pack = data[position] as PackItemWhatsApp
        // Only the text after the last slash of the title is shown; for example, "a/b/MyPack"
        // shows "MyPack". A title with no slash is shown whole, because lastIndexOf returns -1 and
        // substring starts at 0.
        holder.packTitle!!.text = pack.title.substring(pack.title.lastIndexOf("/")+1)

        //setting up the recycler view given stickers
        holder.stickersGrid!!.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
        // A new layout manager and adapter are set on every call, so a reused row shows the
        // stickers of its new pack. The data is requested with pack.title and the ".webp"
        // extension.
        holder.stickersGrid!!.adapter = RecycleViewStickersAdapter(mContext,R.layout.nested_stickerpack_item, DataGetter.getPreviewStickersData(pack.title, ".webp"))

        return row
    }


}
