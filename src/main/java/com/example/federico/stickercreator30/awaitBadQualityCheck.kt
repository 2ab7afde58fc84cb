/*
 * After a 600 ms pause, this calls the cropping view's saveFg. A result of -1 hides the crop
 * progress overlay and shows a quality warning whose OK action calls selectFullBitmap. Because it
 * is a suspend function that touches views, it must be called from a coroutine on the main thread.
 */
package com.example.federico.stickercreator30

import android.view.View
import android.widget.RelativeLayout
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.delay

suspend fun CropActivity.awaitBadQualityCheck() {
        delay(600)
        // Only -1 counts as failure. Any other result skips this block and leaves the progress
        // overlay as it is.
        if (myCroppingView.saveFg()==-1)
        {
            //hide the cropProgressBar layout
            activity.findViewById<View>(R.id.cropProgressLayout).visibility= View.GONE
            activity.findViewById<View>(R.id.cropProgressLayout).alpha= 0f
            activity.findViewById<View>(R.id.cropProgressLayout).isClickable= false

            val snackbar = Snackbar.make(findViewById(R.id.cropImageLayout), resources.getText(R.string.bad_quality_stickers), Snackbar.LENGTH_SHORT)
            snackbar.setAction("OK"){
                selectFullBitmap()
            }
            snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {

                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    super.onDismissed(transientBottomBar, event)
                    findViewById<RelativeLayout>(R.id.fabsLayoutCrop).animate().translationY(0f)
                }
            })
            // Here the FAB layout is raised at once, with no delay, and the onDismissed callback
            // above lowers it again.
            findViewById<RelativeLayout>(R.id.fabsLayoutCrop).animate().translationY(-currentModeFab.height.toFloat())
            snackbar.show()
        }
    }
