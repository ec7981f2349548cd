package com.brisavik.knsdk.actor

/** One offline map file to download: its name, its kind, its URL path and its size in bytes. */
data class DownloadItem(val name: String, val type: String, val path: String, val size: Long)
