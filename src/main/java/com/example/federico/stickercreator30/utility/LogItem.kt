package com.example.federico.stickercreator30.utility

/** One analytics event: the id and name of the item chosen. */
class LogItem(val id: String, val name: String)
