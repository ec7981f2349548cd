/*
 * Where the SDK keeps its files (under the app's external files dir, or its files dir when there
 * is none) and the gateway's URLs.
 */
package com.brisavik.knsdk

import java.io.File

fun KNGetRootDir(): String =
    (KNSDK.appContext.getExternalFilesDir(null) ?: KNSDK.appContext.filesDir).absolutePath + File.separator + "KNSDK"

fun KNGetMapDir(): String = KNGetRootDir() + File.separator + "map"

fun KNGetZipDir(): String = KNGetRootDir() + File.separator + "zip"

fun KNGetNetworkLinkDir(): String = KNGetRootDir() + File.separator + "networklink"

fun KNGetUrlForGWServer(path: String): String = KNSDK.gwUrl.trimEnd('/') + "/" + path
