package com.example.federico.stickercreator30

import android.app.Application
import com.facebook.animated.webp.AnimatedWebpSupport
import com.facebook.drawee.backends.pipeline.DraweeConfig
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imageformat.DefaultImageFormats
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.MemoryChunkType
import com.facebook.imagepipeline.decoder.ImageDecoderConfig
import com.vanniktech.emoji.EmojiManager
import com.vanniktech.emoji.google.GoogleEmojiProvider

/**
 * Installs the emoji provider and starts Fresco before any activity inflates an EmojiEditText,
 * an EmojiTextView or a SimpleDraweeView. Fresco keeps its pictures in Java memory and decodes
 * animated WebP through AnimatedWebpSupport (stubs/): its native parts do not load here.
 */
class StickerCreatorApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        EmojiManager.install(GoogleEmojiProvider())
        Fresco.initialize(this,
            ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageDecoderConfig(ImageDecoderConfig.newBuilder()
                    .overrideDecoder(DefaultImageFormats.WEBP_ANIMATED, AnimatedWebpSupport.decoder).build())
                .build(),
            DraweeConfig.newBuilder().addCustomDrawableFactory(AnimatedWebpSupport.drawableFactory).build())
    }
}
