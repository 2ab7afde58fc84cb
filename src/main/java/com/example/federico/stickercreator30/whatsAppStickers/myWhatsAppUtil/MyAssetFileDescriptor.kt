/*
 * Wraps AssetFileDescriptor in a subclass that adds no behaviour, passing the descriptor, start
 * offset and length straight through.
 */
package com.example.federico.stickercreator30.whatsAppStickers.myWhatsAppUtil

import android.content.res.AssetFileDescriptor
import android.os.ParcelFileDescriptor

/**
 * A length of AssetFileDescriptor.UNKNOWN_LENGTH means the range runs to the end of the file.
 */
class MyAssetFileDescriptor(
    fd: ParcelFileDescriptor,
    startOffset: Long,
    length: Long
) : AssetFileDescriptor(fd, startOffset, length)
