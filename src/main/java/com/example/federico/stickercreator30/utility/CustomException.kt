/*
 * An exception whose message is its integer code, with a snackbar duration.
 */
package com.example.federico.stickercreator30.utility

class CustomException(val messageCode:Int, val snackBarDuration:Int) : Exception(){
    override val message: String?
        get() = messageCode.toString()
}
