package com.dynatrace.testapps.loganalytics.logsimulator.sink

import com.dynatrace.testapps.loganalytics.logsimulator.Config

import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.Flushable
import java.nio.charset.Charset

/**
 * LogFileWriter writes log entry strings into a file.
 * <br/>
 * The LogFileWriter is able to write one log file at a time and counts the number of log entries written into the
 * current file and keeps a timestamp when the log file was opened.<br/>
 * The LogFileWriter does not perform log rotation or extension. It is up to the caller to use the methods available
 * to check if a new log file needs to be opened.
 */
class LogFileWriter(private val config: Config, val target: File) : Closeable, Flushable {
    /**
     * Append mode keeps existing content, and new entries follow it.
     */
    private val fileOut = BufferedOutputStream(FileOutputStream(target, true), config.file_buffer_size)
    /**
     * This starts at 0, so the first write flushes once and then resets this to the full buffer
     * size.
     */
    private var bufferBytesLeft: Int = 0
    var writeCount: Int = 0
    val createdAt: Long = System.currentTimeMillis()  // timestamp of file creation / file opening
    /**
     * Falls back to UTF-8 when file_encoding has no entry in encodingTranslation.
     */
    private var encoding: Charset = config.encodingTranslation.getOrDefault(config.file_encoding, Charsets.UTF_8)

    /**
     * Write a log entry string to the log file. This method does not flush the buffer on each write
     * by default.
     */
    fun write(logEntryString: String) {
        val logEntryBytes = logEntryString.toByteArray(encoding)
        if ( !config.file_bad_flush ) {  // skip buffer space check if we want to check the 'bad flush' technique
            // Flushing first keeps an entry from being split across two flushes. With 8192 bytes
            // and 3000-byte entries, two fit (2192 left) and the third flushes first.
            if (bufferBytesLeft < logEntryBytes.size) {  // not enough buffer space, do flush
                flush()
            }
        }
        fileOut.write(logEntryBytes)
        bufferBytesLeft -= logEntryBytes.size
        writeCount++
        if ( config.file_flush_every_entry ) {
            flush()
        }
    }

    fun write(logEntryString: Char) {
        val logEntryBytes = logEntryString.toString().toByteArray(encoding)
        if ( !config.file_bad_flush ) {  // skip buffer space check if we want to check the 'bad flush' technique
            if (bufferBytesLeft < logEntryBytes.size) {  // not enough buffer space, do flush
                flush()
            }
        }
        fileOut.write(logEntryBytes)
        bufferBytesLeft -= logEntryBytes.size
        writeCount++
        if ( config.file_flush_every_entry ) {
            flush()
        }
    }

    fun writeAndFlush(logEntryString: String) {
        val logEntryBytes = logEntryString.toByteArray(encoding)
        fileOut.write(logEntryBytes)
        fileOut.flush()
        writeCount++
    }

    override fun flush() {
        fileOut.flush()
        bufferBytesLeft = config.file_buffer_size
    }

    override fun close() {
        fileOut.close()
    }
}
