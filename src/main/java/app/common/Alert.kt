package app.common

/** One alert to post: its line, the source post's link and the quoted post text. */
data class Alert(val text: String, val url: String, val body: String)
