/*
 * Handles the confirm tap on the add-sticker panel. It hides the keyboard and disables the confirm
 * view, then on the main thread either adds a new sticker or changes an existing sticker's emojis,
 * and closes the panel. Any failure re-enables the confirm view and picks a snackbar message from
 * the exception's message text.
 */
package com.example.federico.stickercreator30

import android.view.View

import com.google.android.material.snackbar.BaseTransientBottomBar.LENGTH_LONG
import com.google.android.material.snackbar.BaseTransientBottomBar.LENGTH_SHORT

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DoneStickerAddClickListener(private val activity: MainActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        activity.hideSoftKeyboard()
        // Turned back on only in the catch below; on success the panel is hidden instead.
        activity.findViewById<View>(R.id.doneStickerAddTextView).isClickable = false
        GlobalScope.launch(Dispatchers.Main) {
            delay(100L)
            try {
                // A changingEmojiIndex of -1 means a new sticker from addingStickerUri is added;
                // any other value edits the emojis of an existing sticker.
                if (activity.mainActivityConfig.changingEmojiIndex == -1) {
                    activity.addStickerToPack(activity.mainActivityConfig.addingStickerUri)
                } else activity.changeStickerEmojis()
                activity.hideAddToStickerPackLayout()
            } catch (e: Exception) {
                activity.findViewById<View>(R.id.doneStickerAddTextView).isClickable = true
                when (e.message){
                    "file" -> activity.showInfoSnackBar(R.string.json_error, LENGTH_LONG)
                    "emojis" -> activity.showInfoSnackBar(R.string.emoji_problem_choose_different_please, LENGTH_SHORT)
                    else -> {
                        e.printStackTrace()
                        activity.showInfoSnackBar(R.string.error_delete_one_emoji, LENGTH_SHORT)
                    }
                }
            }
        }
    }

}
