/*
 * Translates the crop screen's seek bar into actions on CropActivity, whose fields hold all the
 * shared state. Outside offset mode, each change either zooms the crop preview (mode 0) or sets a
 * brush thickness and shows a circle of matching size (modes 1, 2 and 4). In offset mode, the
 * progress instead shifts myCroppingView and the circle vertically. On release, the circle overlay
 * is hidden and the chosen size is saved to previewBackground, previewForeground or previewErase,
 * which the offset branch later reads back; in offset mode, finalizeOffset runs instead.
 */
package com.example.federico.stickercreator30

import android.view.View
import android.widget.SeekBar

import androidx.core.content.ContextCompat

internal class CropResizeSeekBarListener(private val activity: CropActivity) : SeekBar.OnSeekBarChangeListener {

    // Scales the crop preview or sets the brush thickness; while an offset is being set it moves the cropping view instead
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Only changes made in code while settingOffset is true are dropped; outside offset mode,
        // changes made in code are applied just like user drags.
        if (fromUser || !activity.settingOffset) {
            if (!activity.settingOffset) {
                // Each step adds 7 to the circle size, and the thickness adds 12 to that; for
                // example, progress 3 gives circleSize 21 and seekHeight 33, while progress 0
                // gives a thickness of 5 rather than 12.
                var circleSize = progress * 7
                var seekHeight = circleSize + 12
                if (progress == 0)
                    seekHeight = 5

                when (activity.myCroppingView.currentMode) {
                    0 -> {
                        activity.cropRelative.clearAnimation()
                        // Any progress below 100 gives a scale of 0.7, so the preview never
                        // shrinks below 70%; progress 150 scales it to 1.5. previewScale is set at
                        // once, while the animation is still running, and ZoomPreviewSyncRunnable
                        // runs when it ends.
                        if (progress < 100) {
                            activity.cropRelative.animate().scaleX(0.7f).scaleY(0.7f)
                                    .withEndAction(ZoomPreviewSyncRunnable(activity))
                                    .start()
                            activity.previewScale = 0.7f
                        } else {
                            activity.cropRelative.animate().scaleX(progress / 100f).scaleY(progress / 100f)
                                    .withEndAction(ZoomPreviewSyncRunnable(activity))
                                    .start()
                            activity.previewScale = progress / 100f
                        }
                    }
                    1 -> {
                        // The circle's diameter is circleSize + 14, halved with integer division;
                        // progress 3 gives 35 and a radius of 17, drawn at the centre of
                        // canvasLayout.
                        circleSize += 14
                        activity.circleView.reset()
                        activity.circleView.setColor(ContextCompat.getColor(activity.applicationContext, R.color.colorBackgroundSmartCut))
                        activity.circleView.setXandY(activity.canvasLayout.width / 2, activity.canvasLayout.height / 2)
                        activity.circleView.drawCircle(circleSize / 2)
                        activity.canvasLayout.visibility = View.VISIBLE
                        activity.myCroppingView.setThickness(seekHeight)
                    }
                    2 -> {
                        circleSize += 14
                        activity.circleView.reset()
                        activity.circleView.setColor(ContextCompat.getColor(activity.applicationContext, R.color.colorForegroundSmartCut))
                        activity.circleView.setXandY(activity.canvasLayout.width / 2, activity.canvasLayout.height / 2)
                        activity.circleView.drawCircle(circleSize / 2)
                        activity.canvasLayout.visibility = View.VISIBLE
                        activity.myCroppingView.setForegroundThickness(seekHeight)
                    }
                    4 -> {
                        circleSize += 14
                        activity.circleView.reset()
                        activity.circleView.setColor(ContextCompat.getColor(activity.applicationContext, R.color.colorErasefab))
                        activity.circleView.setXandY(activity.canvasLayout.width / 2, activity.canvasLayout.height / 2)
                        activity.circleView.drawCircle(circleSize / 2)
                        activity.canvasLayout.visibility = View.VISIBLE
                        activity.myCroppingView.setEraseThickness(seekHeight)
                    }
                }
            } else {
                // The offset is divided by the view's scaleX, so the shift matches the bar's
                // travel at the current zoom; progress 200 at scaleX 2 gives -100.
                activity.myCroppingView.setOffsetY((-progress / activity.myCroppingView.scaleX).toInt())
                when (activity.previewMode) {
                    1 -> {
                        // The radius uses the same formula as the brush branch, applied to the
                        // size saved on release; a saved value of 3 gives (21 + 14) / 2 = 17.
                        val radius = (activity.previewBackground * 7 + 14) / 2
                        activity.circleView.reset()
                        activity.circleView.setOffsetY(-progress)
                        activity.circleView.setXandY(activity.canvasLayout.width / 2, activity.canvasLayout.height / 2)
                        activity.circleView.setColor(ContextCompat.getColor(activity.applicationContext, R.color.colorBackgroundSmartCut))
                        activity.circleView.drawCircle(radius)
                        activity.canvasLayout.visibility = View.VISIBLE
                    }
                    4 -> {
                        val radius = (activity.previewErase * 7 + 14) / 2
                        activity.circleView.reset()
                        activity.circleView.setOffsetY(-progress)
                        activity.circleView.setXandY(activity.canvasLayout.width / 2, activity.canvasLayout.height / 2)
                        activity.circleView.setColor(ContextCompat.getColor(activity.applicationContext, R.color.colorErasefab))
                        activity.circleView.drawCircle(radius)
                        activity.canvasLayout.visibility = View.VISIBLE
                    }
                    else -> {
                        val radius = (activity.previewForeground * 7 + 14) / 2
                        activity.circleView.reset()
                        activity.circleView.setOffsetY(-progress)
                        activity.circleView.setXandY(activity.canvasLayout.width / 2, activity.canvasLayout.height / 2)
                        activity.circleView.setColor(ContextCompat.getColor(activity.applicationContext, R.color.colorForegroundSmartCut))
                        activity.circleView.drawCircle(radius)
                        activity.canvasLayout.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    /**
     * Runs once when the drag ends, so the saved size and the hidden overlay reflect only the
     * final position.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        if (activity.settingOffset)
            activity.finalizeOffset()
        else {
            activity.canvasLayout.visibility = View.INVISIBLE
            // Mode 0 saves nothing here, because the zoom is already kept in previewScale during
            // dragging.
            when (activity.myCroppingView.currentMode) {
                1 -> activity.previewBackground = seekBar.progress
                2 -> activity.previewForeground = seekBar.progress
                4 -> activity.previewErase = seekBar.progress
            }
        }
    }
}
