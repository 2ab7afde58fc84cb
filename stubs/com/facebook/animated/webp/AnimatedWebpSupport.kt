// Stand-in for Fresco's animated WebP module, whose decoder is native code built for Android devices
// only: an image decoder for animated WebP that keeps the file's bytes, and a drawable factory that
// decodes them with Android's ImageDecoder into an AnimatedImageDrawable (it plays when started).
package com.facebook.animated.webp

import android.graphics.drawable.Drawable
import com.facebook.imagepipeline.decoder.ImageDecoder
import com.facebook.imagepipeline.drawable.DrawableFactory
import com.facebook.imagepipeline.image.CloseableImage
import java.nio.ByteBuffer

object AnimatedWebpSupport {

    private class AnimatedWebpImage(val bytes: ByteArray, private val width: Int, private val height: Int) : CloseableImage() {
        private var closed = false
        override fun getSizeInBytes() = bytes.size
        override fun close() { closed = true }
        override fun isClosed() = closed
        override fun getWidth() = width
        override fun getHeight() = height
    }

    /** For ImageDecoderConfig.overrideDecoder(DefaultImageFormats.WEBP_ANIMATED, decoder). */
    val decoder = ImageDecoder { encoded, _, _, _ -> AnimatedWebpImage(encoded.inputStreamOrThrow.readBytes(), encoded.width, encoded.height) }

    /** For DraweeConfig.addCustomDrawableFactory. */
    val drawableFactory = object : DrawableFactory {
        override fun supportsImageType(image: CloseableImage) = image is AnimatedWebpImage

        override fun createDrawable(image: CloseableImage): Drawable = android.graphics.ImageDecoder.decodeDrawable(
            android.graphics.ImageDecoder.createSource(ByteBuffer.wrap((image as AnimatedWebpImage).bytes)))
    }
}
