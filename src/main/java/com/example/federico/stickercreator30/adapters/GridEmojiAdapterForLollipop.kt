/*
 * Binds each asset path in data to a grid cell: getView reuses the recycled cell when there is
 * one, and Glide loads the parsed URI into it.
 */
package com.example.federico.stickercreator30.adapters

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import com.bumptech.glide.Glide

/** Grid of the emoji images in the assets; each entry is a file:///android_asset/ path. */
class GridEmojiAdapterForLollipop(context: Context, private val layoutResourceId: Int, private val data: ArrayList<String>) :
    ArrayAdapter<String>(context, layoutResourceId, data) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The item layout's root must itself be an ImageView, or this cast throws.
        val imageView = (convertView ?: LayoutInflater.from(context).inflate(layoutResourceId, parent, false)) as ImageView
        // Glide drops an earlier load on a reused view, so a recycled cell shows no stale emoji.
        Glide.with(context).load(Uri.parse(data[position])).into(imageView)
        return imageView
    }
}
