/*
 * Receives log entries one at a time and is closed when done.
 */
package com.dynatrace.testapps.loganalytics.app

import com.dynatrace.testapps.loganalytics.logsimulator.common.LogEntry
import java.io.Closeable

interface LogSink : Closeable {
    fun nextEntry(logEntry: LogEntry)
}
