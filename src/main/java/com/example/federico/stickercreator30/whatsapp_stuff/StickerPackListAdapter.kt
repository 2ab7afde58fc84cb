/*
 * Shows each pack's name in a RecyclerView, one row per pack, in list order.
 */
package com.example.federico.stickercreator30.whatsapp_stuff

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** The packs by name, one row each. */
class StickerPackListAdapter(private val stickerPacks: List<StickerPack>) :
    RecyclerView.Adapter<StickerPackListAdapter.ViewHolder>() {

    class ViewHolder(val name: TextView) : RecyclerView.ViewHolder(name)

    /**
     * Rows are bare TextViews built in code, with no layout inflated and no styling set.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(TextView(parent.context))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.name.text = stickerPacks[position].name
    }

    override fun getItemCount() = stickerPacks.size
}
