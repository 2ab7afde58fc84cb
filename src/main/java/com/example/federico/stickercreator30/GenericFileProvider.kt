/*
 * Empty FileProvider subclass; all URI handling comes from FileProvider itself.
 */
package com.example.federico.stickercreator30

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider()
