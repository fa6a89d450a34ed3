/*
 * Renders log entries and log file paths through FreeMarker templates built from one Config.
 * format chooses a date rendering from the entry's dateFormat, fills the next entry template in
 * turn with EntryTemplateData, and appends a newline. logFile and logFileMatcher both fill a file
 * name template that depends on the rotation type, using a one-based stream number. The regex that
 * logFileMatcher returns matches any file of that stream.
 */
package com.dynatrace.testapps.loganalytics.logsimulator

import com.dynatrace.testapps.loganalytics.logsimulator.common.LogEntry
import freemarker.template.Configuration
import freemarker.template.Template
import java.io.File
import java.io.StringWriter
import java.nio.file.Files
import kotlin.streams.toList

class Formatter(
    private val config: Config
) {
    data class EntryTemplateData(
        val entry: LogEntry,
        val formattedDate: String,
        val config: Config,
        val target: String,
        val fileNumber: Int?
    )

    data class FilenameTemplateData(
        val lgi: Int,
        val config: Config,
        val fileNumber: Int? = null
    )

    /**
     * One Formatter is shared; once it exists, any later Config passed to instance is ignored.
     */
    companion object {
        @Volatile
        private var instance: Formatter? = null

        fun instance(config: Config) =
            instance ?: Formatter(config).also { instance = it }
    }

    /**
     * For rotation type "increment" the name holds the current time to the second; any other type
     * uses the file number.
     */
    private val fileName = getFileNameFromRotationType(config.rotation_type, config.numeric_lgi)
    private val filePathTemplateString: String = config.file_directory + File.separator + fileName
    // every placeholder except ${lgi} becomes a wildcard
    private val filePathMatcherTemplate: String =
        filePathTemplateString.regexEscape().replace("\\\$\\{(?!lgi).*}".toRegex(), ".*")

    private val templateEngine = Configuration(Configuration.VERSION_2_3_29)

    private var formatterIndex: Int = 0

    private val filenameFormatter = Template("logFilenameFormat", filePathTemplateString, templateEngine)
    private val filenameMatcherFormatter = Template("logFilenameMatcherFormat", filePathMatcherTemplate, templateEngine)

    /**
     * Renders the entry's tsMs as a plain number, with no grouping separators.
     */
    private val unixFormatter =
        Template("unixLogEntryFormat", "\${tsMs?string.computer}", templateEngine)
    private val dateFormatter = Template("dateLogEntryFormat", config.date_template, templateEngine)
    /**
     * Joins ts in the yyyy-MM-dd-HH.mm.ss.SSS pattern with the entry's tsDb2Zone.
     */
    private val dateDB2Formatter =
        Template(
            "dateDb2LogEntryFormat",
            "\${ts?string[\"yyyy-MM-dd-HH.mm.ss.SSS\"]}\${tsDb2Zone}",
            templateEngine
        )

    // template files are read again on every access
    private val logEntryFormatters: List<Template>
        get() =
            if (config.entry_template_file != "") {
                // Several template files are separated by "|", and each "/" becomes the platform
                // separator.
                if (config.entry_template_file.contains("|")) {
                    config.entry_template_file.split("|").map {
                        File(it.replace("/", File.separator)).readText(Charsets.UTF_8)
                    }
                } else {
                    val path = File(config.entry_template_file).toPath()
                    if (Files.isDirectory(path)) {
                        // Each non-directory file in the folder becomes a template, in the order
                        // the listing returns; use closes the listing.
                        Files.list(path).use { files -> files.filter { !Files.isDirectory(it) }.toList() }
                            .map { it.toFile().readText(Charsets.UTF_8) }
                    } else {
                        listOf(File(config.entry_template_file).readText(Charsets.UTF_8))
                    }
                }
            } else {
                // With no template file, the configured entry_format string is the single
                // template.
                listOf(config.entry_format)
            }.map { Template("logEntryFormat", it, templateEngine) }

    fun format(
        logEntry: LogEntry,
        target: String,
        fileNumber: Int? = null
    ): String {
        // Any dateFormat other than "unixepoch" or "db2" goes through the configured
        // date_template.
        val formattedDate = if (logEntry.dateFormat == "unixepoch") {
            unixFormat(logEntry)
        } else if (logEntry.dateFormat == "db2") {
            db2Format(logEntry)
        } else {
            dateFormatter.process(logEntry)
        }
        val index = formatterCurrentIndex()
        return this.logEntryFormatters[index].process(
            EntryTemplateData(
                logEntry,
                formattedDate,
                config,
                target,
                fileNumber
            )
        ) + "\n"
    }

    // cycles through the entry templates in turn
    private fun formatterCurrentIndex(): Int {
        // With three templates, successive calls return 0, 1, 2, then 0 again; with one template,
        // every call returns 0.
        val index = formatterIndex
        formatterIndex++
        if (formatterIndex == this.logEntryFormatters.size) {
            formatterIndex = 0
        }
        return index
    }

    private fun db2Format(logEntry: LogEntry): String {
        return dateDB2Formatter.process(logEntry)
    }

    private fun unixFormat(logEntry: LogEntry): String {
        return unixFormatter.process(logEntry)
    }

    /**
     * lgi is zero-based, so stream 0 renders as stream_1_file. or, with lower_abc, as
     * stream_a_file., since lower_abc maps 1 to a.
     */
    fun logFile(lgi: Int, fileNumber: Int? = null): String {
        return filenameFormatter.process(
            FilenameTemplateData(lgi + 1, config, fileNumber = fileNumber)
        )
    }

    /**
     * For example, dir/stream_${lgi}_file.${fileNumber?string.computer}.log is escaped to
     * dir/stream_${lgi}_file\..*\.log, and lgi 0 then yields the regex dir/stream_1_file\..*\.log.
     */
    fun logFileMatcher(lgi: Int): Regex {
        val filePattern = filenameMatcherFormatter.process(
            FilenameTemplateData(lgi + 1, config))
        return filePattern.toRegex()
    }

    private fun String.regexEscape(): String {
        return this
            .replace("\\", "\\\\")
            .replace(".", "\\.")
    }
}

fun Template.process(data: Any): String {
    val stringOut = StringWriter()
    this.process(data, stringOut)
    return stringOut.toString()
}

/**
 * ?lower_abc renders the stream number as letters, 1 as a and 2 as b.
 */
fun getPrefix(numericLgi: Boolean) = if (numericLgi) "stream_\${lgi}_file." else "stream_\${lgi?lower_abc}_file."

fun getFileNameFromRotationType(name: String, numericLgi: Boolean) =
    when (name) {
        "increment" -> getPrefix(numericLgi) + "\${.now?string[\"yyyyMMddHHmmss\"]}.log"
        else -> getPrefix(numericLgi) + "\${fileNumber?string.computer}.log"
    }
