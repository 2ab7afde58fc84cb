package com.example.federico.stickercreator30.utility

import android.content.Context

/** The display's size in pixels: width, and heigth as a Float (it mostly feeds translationY). */
class ScreenDimentionsReader private constructor(val width: Int, val heigth: Float) {

    companion object {
        @JvmStatic
        fun getReader(context: Context): ScreenDimentionsReader? {
            val metrics = context.resources.displayMetrics
            return ScreenDimentionsReader(metrics.widthPixels, metrics.heightPixels.toFloat())
        }

        @JvmStatic
        fun getNavigationBarHeight(context: Context): Int {
            val id = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
            return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
        }
    }
}
