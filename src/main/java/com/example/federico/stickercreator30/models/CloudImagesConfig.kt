/*
 * Holds cloud image file names, directory names and the thumbnail suffix.
 */
package com.example.federico.stickercreator30.models

data class CloudImagesConfig(var files : List<String> = ArrayList(), var thumbsDirName: String = "", var dirName: String = "", var thumbsSuffix: String ="_250x250.") {

}
