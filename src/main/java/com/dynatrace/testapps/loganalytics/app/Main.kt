/*
 * Parses the command line into a Config, builds one sink for each output the options turn on, and
 * then feeds every sink the same numbered log entries at a fixed pause. Generation stops after
 * number_of_messages_entry entries, unless run_forever is set. After that, every sink is closed. A
 * bad option prints the parser's message and the usage and exits with 1. The -help option prints
 * the usage and exits with 0, and in both cases no sink is built.
 */
package com.dynatrace.testapps.loganalytics.app

import com.beust.jcommander.JCommander
import com.beust.jcommander.ParameterException
import com.dynatrace.testapps.loganalytics.logsimulator.Config
import com.dynatrace.testapps.loganalytics.logsimulator.common.LogEntry
import com.dynatrace.testapps.loganalytics.logsimulator.sink.DummySyslogServer
import com.dynatrace.testapps.loganalytics.logsimulator.sink.FileSink
import com.dynatrace.testapps.loganalytics.logsimulator.sink.SocketConnection
import com.dynatrace.testapps.loganalytics.logsimulator.sink.ThreadedFileSink
import unnamed.EventLogSink

import java.io.File
import java.util.Date
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val config = Config()
    val commander = JCommander.newBuilder().addObject(config).build()
    try {
        // A ParameterException covers unknown options and values that don't convert, such as "abc"
        // for a numeric option, which MainTest checks.
        commander.parse(*args)
    } catch (e: ParameterException) {
        println(e.message)
        commander.usage()
        exitProcess(1)
    }
    if (config.help) {
        commander.usage()
        exitProcess(0)
    }

    // createNewFile makes an empty file only when none exists. The input stream stays open until
    // generation has ended.
    val readOnlyFile = if (config.read_only_file != "") {
        File(config.read_only_file).also { it.createNewFile() }.inputStream()
    } else {
        null
    }

    // DummySyslogServer binds its port in its constructor, before the syslog sinks below are
    // built, so their connections find the port listening.
    if (config.syslog_enable_dummy_server) {
        DummySyslogServer(config.syslog_port).start()
    }
    val sinks = mutableListOf<LogSink>()
    if (config.console_enabled) {
        sinks.add(ConsoleSink(config))
    }
    if (config.file_enabled) {
        // Each log group gets its own sink, with lgi running from 0 to file_group_count - 1. For
        // example, a count of 3 gives groups 0, 1 and 2.
        for (lgi in 0 until config.file_group_count) {
            sinks.add(if (config.generator_threaded) ThreadedFileSink(config, lgi) else FileSink(config, lgi))
        }
    }
    if (config.syslog_enabled) {
        // Each connection is a separate sink, so every entry is sent once per connection.
        repeat(config.syslog_number_of_connections) { sinks.add(SocketConnection(config)) }
    }
    // Either flag adds one event-log sink, never two.
    if (config.event_log || config.custom_eventlog != "") {
        sinks.add(EventLogSink(config))
    }

    var id: Long = 0
    // id is incremented after the entry takes its value, so 3 entries get the ids 0, 1 and 2.
    while (config.run_forever || id < config.number_of_messages_entry) {
        val logEntry = LogEntry(id++, Date(), config.getLog_content(), config.date_format, "Main", config.entry_severity)
        sinks.forEach { it.nextEntry(logEntry) }
        // The pause also follows the last entry, before the sinks are closed.
        Thread.sleep(config.generator_interval)
    }

    sinks.forEach { it.close() }
    readOnlyFile?.close()
}
