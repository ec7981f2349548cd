/*
 * Empties a directory of the SDK's files (the directory itself stays).
 */
package com.brisavik.knsdk

import java.io.File

fun KNDeleteAllFiles(path: String) {
    File(path).listFiles()?.forEach { it.deleteRecursively() }
}
