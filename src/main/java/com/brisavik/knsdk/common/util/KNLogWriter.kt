/*
 * Writes timestamped log entries to files under KNGetRootDir()/Log on external storage, one file
 * per name, with "application.log" standing for a null or empty name. writeMessage and logMessage
 * each open a PrintWriter through openWriter or reopenWriter, print one entry and close it again,
 * so no file stays open between calls. Both are @Synchronized on the object, which keeps the
 * shared writers map and the SimpleDateFormat, itself not thread-safe, to one thread at a time.
 */
package com.brisavik.knsdk.common.util

import android.os.Environment
import android.util.Log
import com.brisavik.knsdk.KNGetRootDir
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object KNLogWriter {
    enum class Level {
        DEBUG, INFO, WARN, ERROR
    }

    private val TAG = "knsdk"
    private val level = Level.INFO
    private val dateFormat = SimpleDateFormat("MM/dd/yy HH:mm:ss:SSS", Locale.getDefault())
    /**
     * Maps a log name to the writer last opened for it. Entries are never removed, so after
     * close() the closed writer stays here and only marks the name as opened before.
     */
    private val writers = LinkedHashMap<String?, PrintWriter?>()



    @Synchronized
    fun writeMessage(append: Boolean, message: String, aFileName: String?) {
        val fileName = if (aFileName == null || aFileName.isEmpty()) "application.log" else aFileName

        // Opens with the caller's append flag. False truncates the file, so after the call it
        // holds only this entry.
        openWriter(aFileName, append)
        writers[fileName]?.run {
            print(dateFormat.format(Date()))
            print(" ")
            print(level.toString())
            print(" ")
            print(TAG)
            print(" ")
            print(Thread.currentThread().name)
            print(" - ")
            print(message)
            // println adds a line break after the "\n", so every entry is followed by a blank
            // line. Autoflush then pushes the text to the file.
            println("\n")

            close()
        }
    }


    @Synchronized
    fun logMessage(message: String, aFileName: String?) {

        if (level.ordinal < level.ordinal) {
            return
        }

        val fileName = if (aFileName == null || aFileName.isEmpty()) "application.log" else aFileName

        // A null entry means this name has not been opened yet in this process, or every earlier
        // open failed, so the existing file is rotated first. Later calls find the closed writer
        // and just append.
        if (writers[fileName] == null) {
            reopenWriter(true, aFileName)
        } else {
            reopenWriter(false, aFileName)
        }

        writers[fileName]?.run {
            print(dateFormat.format(Date()))
            print(" ")
            print(level.toString())
            print(" ")
            print(TAG)
            print(" ")
            print(Thread.currentThread().name)
            print(" - ")
            print(message)
            println("\n")

            close()
        }
    }

    private fun openWriter(path: String?, append: Boolean) {
        try {
            val state = Environment.getExternalStorageState()
            if (Environment.MEDIA_MOUNTED != state) {
                Log.w(TAG, "Could not create log file because external storage state was $state")
                return
            }

            // For path "gps" the directory is <root>/Log/gps and the file is gps.log inside it.
            // For a null or empty path it is <root>/Log/application.log.
            val filePath: String = if (path == null || path.isEmpty()) {
                KNGetRootDir() + File.separator + "Log"
            } else {
                KNGetRootDir() + File.separator + "Log" + File.separator + path
            }

            val logDirectory = File(filePath)

            if (!logDirectory.mkdirs()) {
                Log.w(TAG, "Could not create log directory: " + logDirectory.absolutePath)
            }

            val logFile = File(logDirectory, if (path == null || path.isEmpty()) "application.log" else "$path.log")

            Log.i(TAG, "Opening " + logFile.absolutePath)

            val fileName = if (path == null || path.isEmpty()) "application.log" else path

            writers[fileName] = PrintWriter(FileOutputStream(logFile, append), true)

        } catch (e: IOException) {
            Log.e(TAG, "Failed while opening the log file.", e)

        }

    }

    private fun reopenWriter(rotate: Boolean, path: String?) {
        try {
            if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
                return
            }

            val filePath: String = if (path == null || path.isEmpty()) {
                KNGetRootDir() + File.separator + "Log"
            } else {
                KNGetRootDir() + File.separator + "Log" + File.separator + path
            }

            val logDirectory = File(filePath)

            logDirectory.mkdirs()

            val logFile = File(logDirectory, if (path == null || path.isEmpty()) "application.log" else "$path.log")

            if (rotate && logFile.exists()) {
                rotateLogFile(logFile)
            }

            val fileName = if (path == null || path.isEmpty()) "application.log" else path

            writers[fileName] = PrintWriter(FileOutputStream(logFile, true), true)

        } catch (ioe: IOException) {
            // the log file could not be opened; the message is dropped
            Log.e(TAG, "Failed while reopening the log file.", ioe)
        }

    }

    /**
     * Example: application.log splits into "application" and ".log". The -99 backup is deleted,
     * -98 through -1 each move up by one, and the live file becomes application-1.log, so at most
     * 99 backups remain. A name with no dot gets an empty extension.
     */
    private fun rotateLogFile(logFile: File) {
        val name = logFile.name
        var i = name.lastIndexOf('.')
        if (i < 0) {
            i = logFile.name.length
        }
        val baseName = logFile.name.substring(0, i)
        val ext = logFile.name.substring(i)

        // Remove the oldest
        val logFile99 = File(logFile.parentFile, "$baseName-99$ext")

        if (logFile99.exists()) {
            logFile99.delete()
        }

        // Shift up
        for (j in 99 downTo 1) {
            // Walking from 99 downward frees each target name before the next file is renamed onto
            // it.
            val rotate = File(logFile.parentFile, "$baseName-$j$ext")
            if (rotate.exists()) {
                rotate.renameTo(File(logFile.parentFile, "$baseName-" + (j + 1) + ext))
            }
        }

        // Rotate the current log file
        logFile.renameTo(File(logFile.parentFile, "$baseName-1$ext"))
    }
}
