/*
 * Passes log entries from several producer threads to one consumer, with every access under the
 * object's lock.
 */
package com.dynatrace.testapps.loganalytics.logsimulator.sink

import com.dynatrace.testapps.loganalytics.logsimulator.common.LogEntry

class SynchronizedBuffer {
    private var buffer: MutableList<LogEntry> = mutableListOf()

    @Synchronized
    fun add(logEntry: LogEntry) {
        buffer.add(logEntry)
    }

    @Synchronized
    fun addAll(logEntries: List<LogEntry>) {
        buffer.addAll(logEntries)
    }

    @Synchronized
    fun get(): List<LogEntry> {
        // Copying and clearing under the same lock means each entry is returned by at most one get
        // call; an empty buffer yields an empty list.
        val ret = buffer.toMutableList()

        buffer.clear()
        return ret
    }
}
