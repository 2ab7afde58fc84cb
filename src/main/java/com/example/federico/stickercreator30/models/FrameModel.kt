package com.example.federico.stickercreator30.models

import android.graphics.Bitmap

/**
 * A frame (or overlay) and where it was placed: it is rotated, then scaled, about its centre, and
 * its top-left corner is then moved to (x, y).
 */
data class FrameModel(
    var bitmap: Bitmap,
    var x: Float,
    var y: Float,
    var scale: Float,
    var rotation: Float
)
