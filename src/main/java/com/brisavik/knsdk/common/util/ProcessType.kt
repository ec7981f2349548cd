package com.brisavik.knsdk.common.util

/** The phase an offline map file is in: downloading its zip, or unzipping it into the map dir. */
enum class ProcessType { FileDownload, Unzip }
