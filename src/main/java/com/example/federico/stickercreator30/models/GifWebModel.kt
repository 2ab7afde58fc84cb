package com.example.federico.stickercreator30.models

/** One web GIF result: its id, the full GIF's url and the small preview's url. */
data class GifWebModel(val id: String, val url: String, val preview: String)
