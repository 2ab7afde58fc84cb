/*
 * Shows cloud images in a RecyclerView grid and passes the tapped image to a callback. Binding
 * picks a source for each CloudImage: its original file, else its local thumbnail, else a download
 * URL from Firebase Storage. That thumbnail is then saved on disk so later binds stay local. The
 * item layout decides the loader: the meme grid layout uses Glide into an ImageView, and any other
 * layout uses Fresco into a SimpleDraweeView. Each row holds its current item in the view tag, so
 * late storage answers skip rows that were already rebound.
 */
package com.example.federico.stickercreator30.adapters

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.example.federico.stickercreator30.R
import com.example.federico.stickercreator30.models.CloudImage
import com.example.federico.stickercreator30.utility.CloudUtility
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CloudImagesAdapter(mContext: Context, private val layoutResourceId : Int, private var data: ArrayList<CloudImage>, private val onClickFunction: (cloudImage : CloudImage) -> Unit)
    : RecyclerView.Adapter<CloudImagesAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    val TAG = "CloudImagesAdapter"

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener{

        /**
         * Typed as View because its class depends on the layout: an ImageView for the meme layout,
         * a SimpleDraweeView otherwise. setImagePath casts it to match.
         */
        var stickerDrawee : View
        var errorView : View

        init {
            stickerDrawee = if(layoutResourceId==R.layout.grid_meme_item) itemView.findViewById(R.id.image_meme) else itemView.findViewById(R.id.cloudImageGridItem)
            errorView = if(layoutResourceId==R.layout.grid_meme_item) itemView.findViewById(R.id.image_meme_ImageErrorView) else itemView.findViewById(R.id.cloudImageErrorView)
            itemView.setOnClickListener(this)
        }

        /**
         * A given uri wins over path. Otherwise path goes to Glide as it is, or Fresco reads it as
         * a local file.
         */
        fun setImagePath(path: String?, uri: Uri?= null) {
            if (layoutResourceId == R.layout.grid_meme_item) {
                val imageView = stickerDrawee as ImageView
                Glide.with(itemView.context)
                        .load(uri ?: path)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imageView)
            } else {
                val imageView = stickerDrawee as SimpleDraweeView
                val imageRequest = ImageRequestBuilder.newBuilderWithSource(uri ?: Uri.fromFile(File(path))).build()

                val draweeController = Fresco.newDraweeControllerBuilder()
                        .setOldController(imageView.controller)
                        .setImageRequest(imageRequest)
                        .build()

                imageView.controller = draweeController
            }
        }

        override fun onClick(view: View){

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = mInflater.inflate(layoutResourceId, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentImage: CloudImage = data[position]
        // The row's item now: an answer that comes after the row was bound to another item is not
        // shown in it.
        holder.itemView.tag = currentImage
        // A recycled row may still show the error view left from its previous item.
        holder.errorView.visibility = View.GONE
        // Order matters here. A non-blank originalPath wins even when a cloud thumbnail exists,
        // and a blank cloudThumbPath sends the bind to the local thumbPath.
        if(currentImage.originalPath.isNotBlank()) {
            holder.setImagePath(currentImage.originalPath)
        } else if (currentImage.cloudThumbPath.isBlank()) {
            holder.setImagePath(currentImage.thumbPath)
        } else {
            val storageRef = FirebaseStorage.getInstance().reference
            val gsReference = storageRef.child(currentImage.cloudThumbPath)
            gsReference.downloadUrl
                    .addOnCompleteListener {
                        try {
                            // For a failed task, reading result throws. The catch logs it, and the
                            // failure listener below handles the error view.
                            if(it.result!=null) {
                                if (holder.itemView.tag === currentImage) holder.setImagePath(null, it.result)
                                // The thumbnail is saved to thumbPath on the IO dispatcher.
                                // Clearing cloudThumbPath once it is saved makes later binds take
                                // the local thumbPath branch instead of asking storage again.
                                GlobalScope.launch(Dispatchers.IO) {
                                    CloudUtility.downloadThumbnailFromCloud(currentImage.thumbPath, it.result!!)
                                    currentImage.cloudThumbPath = ""
                                }
                            }
                        } catch (e: Exception) {
                            Log.d(TAG, "Exception while loading Thumb")
                        }
                    }
                    .addOnFailureListener () {
                        // Clearing cloudThumbPath even on failure stops later binds from asking
                        // storage again; they load thumbPath instead.
                        if (holder.itemView.tag === currentImage) holder.errorView.visibility = View.VISIBLE
                        currentImage.cloudThumbPath = ""
                    }
        }

        // Set on the image view, not the row, and replaced on each bind so the callback gets this
        // row's current item.
        holder.stickerDrawee.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view : View) {
                Log.d("Displaying original:",currentImage.url)
                onClickFunction.invoke(currentImage)
            }
        })
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Takes the caller's list itself and sorts it in place by CloudImage's natural order, so the
     * caller's list is reordered too.
     */
    fun updateData(imagesList: ArrayList<CloudImage>){
        data = imagesList
        orderData()
        notifyDataSetChanged()
    }

    /**
     * Appends without sorting, unlike updateData.
     */
    fun addData(imagesList: List<CloudImage>){
        data.addAll(imagesList)
        notifyDataSetChanged()
    }

    /**
     * Puts the image first and shifts the rest down; notifyDataSetChanged then rebinds every row.
     */
    fun addSingleImage(cloudImage: CloudImage){
        data.add(0,cloudImage)
        notifyDataSetChanged()
    }

    private fun orderData() {
        data.sort()
    }
}
