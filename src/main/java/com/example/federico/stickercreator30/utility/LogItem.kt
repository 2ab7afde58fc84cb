/*
 * Holds an id and a name, equal when both values match.
 */
package com.example.federico.stickercreator30.utility

data class LogItem(val id: String, val name: String)
