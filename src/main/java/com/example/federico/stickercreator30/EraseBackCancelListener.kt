/*
 * Dialog button listener that cancels its dialog, whichever button was pressed.
 */
package com.example.federico.stickercreator30

import android.content.DialogInterface

object EraseBackCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.cancel()
    }
}
