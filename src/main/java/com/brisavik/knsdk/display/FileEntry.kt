package com.brisavik.knsdk.display

/** One offline map file of the map server's download list: its name, URL, URL path and size. */
data class FileEntry(val name: String, val url: String, val path: String?, val size: Long?)
