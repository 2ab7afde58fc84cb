package com.example.federico.stickercreator30.utility

import android.app.Activity
import android.widget.ImageView
import android.widget.SeekBar
import com.example.federico.stickercreator30.R
import java.io.IOException
import kotlin.jvm.internal.Ref
import pl.droidsonroids.gif.GifDrawable

/**
 * Listener for the frame picker SeekBar: updates the preview ImageView with the selected frame.
 */
class GifFrameSeekBarListener(
    private val gifFilePath: Ref.ObjectRef<String?>,
    private val activity: Activity,
    private val gifFromPath: Ref.ObjectRef<GifDrawable?>,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
        // Ignores changes until a GIF path is set; programmatic progress changes also land here,
        // since fromUser is not checked.
        if (gifFilePath.element != null) {
            val imageView = activity.findViewById<ImageView>(R.id.chooseFrameImageView)
            try {
                // The preview updates only while progress is a frame's index.
                if (gifFromPath.element?.numberOfFrames!! > progress) {
                    imageView.setImageBitmap(gifFromPath.element?.seekToFrameAndGet(progress)!!)
                }
            } catch (e: IOException) {
                // A failed seek is only logged, so the preview keeps its previous frame.
                e.printStackTrace()
            }
        }
    }

    override fun onStartTrackingTouch(seek: SeekBar) {
        // do nothing
    }

    override fun onStopTrackingTouch(seek: SeekBar) {
        // do nothing
    }
}
