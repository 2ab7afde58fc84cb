/*
 * After a 600 ms pause, this shows the crop components and sets the cropping view's offsets to
 * zero. The first time it finds an image smaller than STANDARD_DIMENSION on both sides, it shows a
 * long warning snackbar with no action and keeps the FAB layout raised until the snackbar closes.
 */
package com.example.federico.stickercreator30

import android.widget.RelativeLayout
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.delay

suspend fun CropActivity.awaitImageQualityCheck() {

        delay(600)

        showComponents()

        val location = IntArray(2)
        myCroppingView.getLocationOnScreen(location)

        myCroppingView.setOffsets(0, 0)

        // Both sides must fall short. If STANDARD_DIMENSION were 512, a 400x600 image would pass
        // and a 400x300 image would warn. Setting the flag first means later calls stay silent.
        if (!imageQualityShowed && imageChoosen.width < STANDARD_DIMENSION && imageChoosen.height < STANDARD_DIMENSION) {
            imageQualityShowed = true
            val snackbar = Snackbar.make(findViewById(R.id.cropImageLayout), resources.getText(R.string.bigger_image_please), Snackbar.LENGTH_LONG)

            snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    super.onDismissed(transientBottomBar, event)
                    findViewById<RelativeLayout>(R.id.fabsLayoutCrop).animate().translationY(0f)
                }
            })
            findViewById<RelativeLayout>(R.id.fabsLayoutCrop).animate().translationY(-currentModeFab.height.toFloat())
            snackbar.show()
        }
    }
