/*
 * Deletes a sticker from the main grid with an undo window. The item leaves the adapter as soon as
 * the snackbar appears, but the real deletion through MainActivity.deleteSticker runs only when
 * the snackbar is dismissed with the deleteSticker flag still set. The restore action clears that
 * flag and puts the saved item back at its saved index. removedIndex, removedItem and
 * deleteSticker in mainActivityConfig carry the state between the show, restore and dismiss steps.
 * While a snackbar is visible, chooseImage is lifted by the snackbar's height and dropped back on
 * dismissal.
 */
package com.example.federico.stickercreator30

import android.view.View
import com.andexert.library.RippleView
import com.example.federico.stickercreator30.adapters.StickersMainScreenAdapter
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

internal class DeleteStickerListener(private val mainActivity: MainActivity) : RippleView.OnRippleCompleteListener {

    override fun onComplete(view: RippleView) {
        mainActivity.hideStickersMenu()
        mainActivity.snackbar = Snackbar.make(mainActivity.welcomeLayout, mainActivity.resources.getText(R.string.sticker_deleted), Snackbar.LENGTH_LONG)
            .setAnchorView(mainActivity.bottomAppBar).setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_FADE).setAction(
                mainActivity.resources.getText(R.string.restore_sticker_button),
                object : View.OnClickListener {
                    // Pressing the action also dismisses this snackbar, so the flag is cleared
                    // first and the onDismissed callback below then skips the real deletion.
                    override fun onClick(view1: View) {
                        mainActivity.mainActivityConfig.deleteSticker = false
                        val restoredSnackbar = Snackbar
                            .make(mainActivity.welcomeLayout, mainActivity.resources.getText(R.string.sticker_restored), Snackbar.LENGTH_SHORT)
                            .setAnchorView(mainActivity.bottomAppBar).setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_FADE)
                        restoredSnackbar.show()
                        // Puts the saved item back where it was removed; for example, removedIndex
                        // 3 reinserts it as the fourth cell. An index beyond the list size throws
                        // IndexOutOfBoundsException.
                        try {
                            (mainActivity.gridView.adapter as StickersMainScreenAdapter).data.add(
                                mainActivity.mainActivityConfig.removedIndex,
                                mainActivity.mainActivityConfig.removedItem!!
                            )
                            (mainActivity.gridView.adapter as StickersMainScreenAdapter).notifyDataSetChanged()
                        } catch (e: Exception) {
                            // The same insertion is tried once more, and a second failure is only
                            // printed.
                            try {
                                (mainActivity.gridView.adapter as StickersMainScreenAdapter).data.add(
                                    mainActivity.mainActivityConfig.removedIndex,
                                    mainActivity.mainActivityConfig.removedItem!!
                                )
                                (mainActivity.gridView.adapter as StickersMainScreenAdapter).notifyDataSetChanged()
                            } catch (e1: Exception) {
                                e1.printStackTrace()
                            }
                        }
                        (mainActivity.gridView.adapter as StickersMainScreenAdapter).notifyDataSetChanged()
                        // The grid is no longer empty, so the welcome layout is hidden at once.
                        mainActivity.welcomeLayout.alpha = 0f
                        // Lifts chooseImage above the restored snackbar while it shows and lowers
                        // it when it goes away.
                        restoredSnackbar.addCallback(object : Snackbar.Callback() {
                            override fun onDismissed(snackbar: Snackbar, event: Int) {
                                super.onDismissed(snackbar, event)
                                mainActivity.chooseImage.animate().translationY(0f).start()
                            }

                            override fun onShown(snackbar: Snackbar) {
                                super.onShown(snackbar)
                                mainActivity.chooseImage.animate().translationY(-restoredSnackbar.view.height.toFloat()).start()
                            }
                        })
                    }
                })
        mainActivity.snackbar!!.show()
        mainActivity.snackbar!!.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(snackbar: Snackbar, event: Int) {
                super.onDismissed(snackbar, event)
                mainActivity.chooseImage.animate().translationY(0f).start()
                // This is still true only if the restore action was not pressed, and only then is
                // the sticker deleted for good.
                if (mainActivity.mainActivityConfig.deleteSticker) {
                    mainActivity.deleteSticker()
                    // When both grids are empty, the welcome layout fades in over 250 ms.
                    if ((mainActivity.gridView.adapter as StickersMainScreenAdapter).data.isEmpty() && mainActivity.whatsAppGridView.childCount == 0) {
                        mainActivity.welcomeLayout.animate().alpha(1f).setDuration(250).start()
                    }
                }
            }

            override fun onShown(snackbar: Snackbar) {
                super.onShown(snackbar)
                try {
                    // The item at the config position is saved before removal so the restore
                    // action can reinsert it; for example, position 2 saves and removes the third
                    // item.
                    mainActivity.mainActivityConfig.removedIndex = mainActivity.mainActivityConfig.position
                    mainActivity.mainActivityConfig.removedItem = (mainActivity.gridView.adapter as StickersMainScreenAdapter).data.get(mainActivity.mainActivityConfig.removedIndex)
                    (mainActivity.gridView.adapter as StickersMainScreenAdapter).data.removeAt(mainActivity.mainActivityConfig.removedIndex)
                    (mainActivity.gridView.adapter as StickersMainScreenAdapter).notifyDataSetChanged()
                } catch (e: Exception) {
                    try {
                        // If that fails, the index is taken from convertView's place among the
                        // grid's child views instead.
                        mainActivity.mainActivityConfig.removedIndex = mainActivity.gridView.indexOfChild(mainActivity.convertView)
                        mainActivity.mainActivityConfig.removedItem =
                            (mainActivity.gridView.adapter as StickersMainScreenAdapter).data.get(mainActivity.mainActivityConfig.removedIndex)
                        (mainActivity.gridView.adapter as StickersMainScreenAdapter).data.removeAt(mainActivity.mainActivityConfig.removedIndex)
                        (mainActivity.gridView.adapter as StickersMainScreenAdapter).notifyDataSetChanged()
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
                (mainActivity.gridView.adapter as StickersMainScreenAdapter).notifyDataSetChanged()
                if ((mainActivity.gridView.adapter as StickersMainScreenAdapter).data.isEmpty() && mainActivity.whatsAppGridView.childCount == 0) {
                    mainActivity.welcomeLayout.animate().alpha(1f).setDuration(250).start()
                }
                // Arms the pending deletion, which only the restore action clears before
                // dismissal.
                mainActivity.mainActivityConfig.deleteSticker = true
                // Shifts chooseImage up by the snackbar's height so the snackbar does not cover
                // it.
                mainActivity.chooseImage.animate().translationY(-snackbar.view.height.toFloat()).start()
            }
        })
    }

}
