/*
 * Appends SignalData rows as CSV lines to a file in a NetworkMonitor folder under the public
 * Downloads directory. The constructor creates the folder, opens the file for appending, and
 * writes SignalData.CSV_HEADER only when the file is still empty, so reopening an existing file
 * continues it. log buffers rows and flushes every tenth one; close flushes the rest and drops the
 * writer. IO errors are logged, not thrown, and if opening fails the writer stays null and log
 * writes nothing.
 */
package com.ixbezo.app

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException

/**
 * CSV logger for network monitoring data
 */
class CsvLogger(context: Context, fileName: String) {
    val file: File
    private var writer: BufferedWriter? = null
    /**
     * Counts rows written by this instance only, not rows already in the file; after 25 rows,
     * flushes happen at 10 and 20 and the last 5 wait for close.
     */
    private var rowCount = 0
    val filePath: String

    companion object {
        private const val TAG = "CsvLogger"
    }

    init {
        // Create file in the public Downloads/NetworkMonitor directory
        val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        
        val appDir = File(downloadsDir, "NetworkMonitor")
        if (!appDir.exists()) {
            appDir.mkdirs()
        }

        file = File(appDir, fileName)
        filePath = file.absolutePath

        try {
            // Append mode keeps earlier rows, and since the writer creates a missing file first, a
            // new file then has length 0 and gets the header.
            writer = BufferedWriter(FileWriter(file, true))
            
            // Write header if file is new
            if (file.length() == 0L) {
                writer?.write(SignalData.CSV_HEADER)
                writer?.newLine()
                writer?.flush()
            }
            
            Log.i(TAG, "CSV logger ready: $filePath")
        } catch (e: IOException) {
            Log.e(TAG, "Failed to open CSV file", e)
        }
    }

    /**
     * Log a signal data row
     */
    fun log(data: SignalData) {
        try {
            writer?.write(data.toCsvRow())
            writer?.newLine()
            rowCount++
            
            // Flush every 10 rows
            if (rowCount % 10 == 0) {
                writer?.flush()
            }
        } catch (e: IOException) {
            Log.e(TAG, "Failed to write row", e)
        }
    }

    /**
     * Close the writer and finalize the file
     */
    fun close() {
        try {
            writer?.flush()
            writer?.close()
            writer = null
            Log.i(TAG, "CSV logger closed. Rows written: $rowCount")
        } catch (e: IOException) {
            Log.e(TAG, "Failed to close writer", e)
            // A second close attempt, then null, so later log or close calls write nothing.
            try { writer?.close() } catch (_: IOException) {}
            writer = null
        }
    }
}
