package com.example.federico.stickercreator30

import android.app.Application
import com.facebook.drawee.backends.pipeline.Fresco
import com.vanniktech.emoji.EmojiManager
import com.vanniktech.emoji.google.GoogleEmojiProvider

/**
 * Installs the emoji provider and starts Fresco before any activity inflates an EmojiEditText,
 * an EmojiTextView or a SimpleDraweeView.
 */
class StickerCreatorApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        EmojiManager.install(GoogleEmojiProvider())
        Fresco.initialize(this)
    }
}
