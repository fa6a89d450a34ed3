package com.dynatrace.testapps.loganalytics.logsimulator.sink

import com.dynatrace.testapps.loganalytics.app.LogSink
import com.dynatrace.testapps.loganalytics.logsimulator.Config
import com.dynatrace.testapps.loganalytics.logsimulator.Formatter
import com.dynatrace.testapps.loganalytics.logsimulator.common.LogEntry

import java.io.File

/**
 * Writes the entries of one log group (lgi) into the group's files under file_directory and rotates them.
 */
open class FileSink(private val config: Config,
                    private val lgiId: Int) : LogSink {
    protected val formatter = Formatter.instance(config)
    // counts the files this sink has opened, from 0
    protected var fileNumber: Int = -1
    protected var writer: LogFileWriter

    init {
        File(config.file_directory).mkdirs()
        if (!config.file_append) {
            groupFiles().forEach { it.delete() }
        }
        writer = open()
    }

    override fun nextEntry(logEntry: LogEntry) {
        rotateIfNeeded()
        writer.write(formatter.format(logEntry, writer.target.path, fileNumber))
    }

    protected fun rotateIfNeeded() {
        if (!config.rotation_enabled || (writer.writeCount < config.rotation_max_lines &&
                    System.currentTimeMillis() - writer.createdAt <= config.rotation_interval)) {
            return
        }
        writer.close()
        if (config.rotation_type == "increment") {
            // The time-stamped name changes once a second: wait for a new one rather than reopen the last file.
            while (File(formatter.logFile(lgiId)) == writer.target) {
                Thread.sleep(100)
            }
            writer = open()
            // name order is time order, so the oldest files come first
            groupFiles().dropLast(config.rotation_max_files).forEach { it.delete() }
        } else {
            // file 0 is the one being written; every file moves one number up and the last one is dropped
            File(formatter.logFile(lgiId, config.rotation_max_files - 1)).delete()
            for (n in config.rotation_max_files - 2 downTo 0) {
                File(formatter.logFile(lgiId, n)).renameTo(File(formatter.logFile(lgiId, n + 1)))
            }
            writer = open()
        }
    }

    private fun open(): LogFileWriter {
        fileNumber++
        val fileWriter = LogFileWriter(config, File(formatter.logFile(lgiId, 0)))
        val bom = config.bomTranslation.getOrDefault(config.file_encoding, "")
        if (fileWriter.target.length() == 0L && bom.isNotEmpty()) {
            fileWriter.writeAndFlush(bom)
            fileWriter.writeCount = 0  // the byte-order mark is not an entry
        }
        return fileWriter
    }

    private fun groupFiles(): List<File> {
        val matcher = formatter.logFileMatcher(lgiId)
        return File(config.file_directory).list()!!.sorted()
            .map { config.file_directory + File.separator + it }
            .filter { matcher.matches(it) }
            .map { File(it) }
    }

    override fun close() {
        writer.close()
    }
}
