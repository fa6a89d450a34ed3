/*
 * Prints each log entry to standard output through the shared Formatter, tagged with the target
 * "Console"; close has nothing to release.
 */
package com.dynatrace.testapps.loganalytics.app

import com.dynatrace.testapps.loganalytics.logsimulator.Config
import com.dynatrace.testapps.loganalytics.logsimulator.Formatter
import com.dynatrace.testapps.loganalytics.logsimulator.common.LogEntry

class ConsoleSink(
    private val config: Config
) : LogSink {
    /**
     * An existing shared Formatter keeps its own Config, not this one.
     */
    private val formatter = Formatter.instance(config)

    override fun nextEntry(logEntry: LogEntry) {
        print(
            formatter.format(
                logEntry,
                "Console"
            )
        )
    }

    override fun close() {
    }
}
