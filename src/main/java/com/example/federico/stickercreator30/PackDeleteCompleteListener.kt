/*
 * When the ripple on the pack menu finishes, shows a "pack deleted" snackbar with a restore action
 * and deletes the pack's files only when that snackbar is dismissed. Showing the snackbar removes
 * the pack from the WhatsApp grid data and saves its index and item in mainActivityConfig. The
 * restore action puts them back and clears deletePack. On dismissal, deletePack decides whether
 * PacksUtils deletes the pack. chooseImage slides up by each snackbar's height while it shows and
 * returns to zero when it goes.
 */
package com.example.federico.stickercreator30

import com.andexert.library.RippleView
import com.example.federico.stickercreator30.adapters.WhatsappPackAdapter
import com.example.federico.stickercreator30.utility.PacksUtils
import com.google.android.material.snackbar.BaseTransientBottomBar.ANIMATION_MODE_FADE
import com.google.android.material.snackbar.Snackbar

class PackDeleteCompleteListener(private val activity: MainActivity) :
    RippleView.OnRippleCompleteListener {

    override fun onComplete(rippleView: RippleView?) {
        activity.hideStickerPackMenu()

        // Stored on the activity; the !! calls below depend on this assignment.
        activity.snackbarPack = Snackbar.make(
            activity.welcomeLayout,
            activity.resources.getText(R.string.pack_deleted),
            Snackbar.LENGTH_SHORT
        ).setAnchorView(activity.bottomAppBar).setAnimationMode(ANIMATION_MODE_FADE)
            .setAction(
                activity.resources.getText(R.string.restore_sticker_button)
            ) {
                // Clearing the flag before this snackbar is dismissed keeps the first snackbar's
                // onDismissed from deleting the pack files.
                activity.mainActivityConfig.deletePack = false

                val restoredSnackbar = Snackbar.make(
                    activity.welcomeLayout,
                    activity.resources.getText(R.string.pack_restored),
                    Snackbar.LENGTH_SHORT
                ).setAnchorView(activity.bottomAppBar).setAnimationMode(ANIMATION_MODE_FADE)
                restoredSnackbar.show()
                try {
                    // Puts back the item and index saved in onShown; if removedItemPack is null,
                    // the !! throws and the exception is caught.
                    activity.whatsAppAdapterData().add(
                        activity.mainActivityConfig.removedIndexPack,
                        activity.mainActivityConfig.removedItemPack!!
                    )
                    (activity.whatsAppGridView.adapter as WhatsappPackAdapter).notifyDataSetChanged()
                } catch (e: Exception) {
                    // Second attempt runs the same insertion; if it throws again, the error is
                    // only printed and the list stays without the pack.
                    try {
                        activity.whatsAppAdapterData().add(
                            activity.mainActivityConfig.removedIndexPack,
                            activity.mainActivityConfig.removedItemPack!!
                        )
                        (activity.whatsAppGridView.adapter as WhatsappPackAdapter).notifyDataSetChanged()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                (activity.whatsAppGridView.adapter as WhatsappPackAdapter).notifyDataSetChanged()
                // Hides the welcome layout again, since onShown may have faded it in when the
                // removed pack was the last one.
                activity.welcomeLayout.alpha = 0F
                restoredSnackbar.addCallback(object : Snackbar.Callback() {
                    override fun onDismissed(snackbar: Snackbar, event: Int) {
                        super.onDismissed(snackbar, event)
                        activity.chooseImage.animate().translationY(0F).setDuration(200)
                    }

                    override fun onShown(sb: Snackbar) {
                        super.onShown(sb)
                        activity.chooseImage.animate()
                            .translationY(-restoredSnackbar.view.height.toFloat())
                            .setDuration(200)
                    }
                })
            }

        // The callback is added after show(); its onShown does the removal, so the list changes
        // only once the snackbar appears.
        activity.snackbarPack!!.show()
        activity.snackbarPack!!.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(snackbar: Snackbar, event: Int) {
                super.onDismissed(snackbar, event)
                activity.chooseImage.animate().translationY(0F).setDuration(200)
                // onShown sets this true and the restore action sets it false, so the files are
                // deleted unless the user restored the pack.
                if (activity.mainActivityConfig.deletePack) {
                    // currentStickerPathPack must be non-null at dismissal, or the !! throws
                    // inside this callback.
                    PacksUtils.deleteStickerPack(
                        activity.mainActivityConfig.currentStickerPathPack!!,
                        activity.applicationContext
                    )
                    if (activity.whatsAppAdapterData().isEmpty() && activity.gridView.childCount == 0)
                    // On delete checking if there are packs left (both in app or in whatsapp)
                    {
                        activity.welcomeLayout.animate().alpha(1F).setDuration(250).start()
                    }
                }
            }

            override fun onShown(sb: Snackbar) {
                super.onShown(sb)
                try {
                    // positionPack is tried first as the index; an out-of-range value makes the
                    // lookup throw and sends control to the fallback below.
                    activity.mainActivityConfig.removedIndexPack = activity.mainActivityConfig.positionPack
                    // Saves the item before removing it, so the restore action can put it back at
                    // the same index.
                    activity.mainActivityConfig.removedItemPack =
                        activity.whatsAppAdapterData()[activity.mainActivityConfig.removedIndexPack]
                    (activity.whatsAppGridView.adapter as WhatsappPackAdapter).data.removeAt(
                        activity.mainActivityConfig.removedIndexPack
                    )
                    (activity.whatsAppGridView.adapter as WhatsappPackAdapter).notifyDataSetChanged()
                } catch (e: Exception) {
                    e.printStackTrace()

                    try {
                        // Fallback index from convertViewPack's data position in the grid.
                        // getPositionForView gives -1 if it is absent, so the lookup throws and the
                        // list stays unchanged.
                        activity.mainActivityConfig.removedIndexPack =
                            activity.whatsAppGridView.getPositionForView(activity.convertViewPack)
                        activity.mainActivityConfig.removedItemPack =
                            activity.whatsAppAdapterData()[activity.mainActivityConfig.removedIndexPack]
                        activity.whatsAppAdapterData().removeAt(
                            activity.mainActivityConfig.removedIndexPack
                        )
                        (activity.whatsAppGridView.adapter as WhatsappPackAdapter).notifyDataSetChanged()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                (activity.whatsAppGridView.adapter as WhatsappPackAdapter).notifyDataSetChanged()
                // If the removed pack was the last one in both grids, fades in the welcome layout
                // at once instead of waiting for dismissal.
                if (activity.whatsAppAdapterData().isEmpty() && activity.gridView.childCount == 0) {
                    activity.welcomeLayout.animate().alpha(1F).setDuration(250).start()
                }
                // Set after the removal attempts, whether they succeeded or not, so a dismissal
                // without restore deletes the files.
                activity.mainActivityConfig.deletePack = true


                activity.chooseImage.animate()
                    .translationY(-sb.view.height.toFloat())
                    .setDuration(200)

            }
        })
    }
}
