/*
 * Pushes the crop layout's X scale into the cropping view and saves it, along with the zoom bar
 * progress, as preview state.
 */
package com.example.federico.stickercreator30

class ZoomPreviewSyncRunnable(private val cropActivity: CropActivity) : Runnable {
    override fun run() {

        cropActivity.myCroppingView.setScaleFactor(cropActivity.cropRelative.scaleX)
        cropActivity.previewZoom = cropActivity.valueBar.progress
        cropActivity.previewScale = cropActivity.cropRelative.scaleX
    }
}
