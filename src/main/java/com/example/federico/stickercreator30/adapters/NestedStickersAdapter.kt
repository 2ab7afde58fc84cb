package com.example.federico.stickercreator30.adapters

import android.content.Context

/**
 * The user's stickers, offered for the pack being filled: a tap hands the sticker's path to
 * MainActivity.choosedStickerToAddToPack, as RecycleViewStickersAdapter does for other packs.
 */
class NestedStickersAdapter(context: Context, layoutResourceId: Int, data: ArrayList<ImageItem>, animatedPack: Boolean) :
    RecycleViewStickersAdapter(context, layoutResourceId, data)
