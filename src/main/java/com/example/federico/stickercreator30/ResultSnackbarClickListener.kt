/*
 * When tapped, this listener shows a short snackbar warning about sticker quality. Only the
 * snackbar's OK action starts the stored intent and moves on to the next screen. While the
 * snackbar is up, the FAB layout is raised by the mode button's height, and it drops back when the
 * snackbar is dismissed.
 */
package com.example.federico.stickercreator30

import android.content.Intent
import android.view.View
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ResultSnackbarClickListener(private val cropActivity: CropActivity, private val intent: Intent) : View.OnClickListener {
    override fun onClick(view: View) {
        val snackbar = Snackbar.make(cropActivity.findViewById(R.id.cropImageLayout), cropActivity.resources.getText(R.string.bad_quality_stickers), Snackbar.LENGTH_SHORT)
        snackbar.setAction("OK") {
            // If the user lets the snackbar time out instead of tapping OK, the intent is never
            // started.
            cropActivity.activity.startActivity(intent)

            if (cropActivity.uriParsed) cropActivity.myCroppingView.resetFullBitmap()
            cropActivity.nextActivityTransition()

        }
        snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {

            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                super.onDismissed(transientBottomBar, event)
                cropActivity.findViewById<View>(R.id.fabsLayoutCrop).animate().translationY(0f)
            }
        })
        // This runs on the main dispatcher because it animates a view, and it lifts the layout 400
        // ms after the click. The onDismissed callback later returns the layout to 0.
        GlobalScope.launch(Dispatchers.Main) {
            delay(400)
            cropActivity.findViewById<View>(R.id.fabsLayoutCrop).animate().translationY(-cropActivity.currentModeFab.height.toFloat())
        }
        snackbar.show()
    }
}
