/*
 * Generates log entries at a fixed pace and publishes them to a shared SynchronizedBuffer in
 * batches. Each loop creates one entry with a running sequence number, the current time and this
 * thread's date format and severity, then sleeps for generator_interval. An interrupt ends the
 * thread.
 */
package com.dynatrace.testapps.loganalytics.logsimulator.sink

import com.dynatrace.testapps.loganalytics.logsimulator.Config
import com.dynatrace.testapps.loganalytics.logsimulator.common.LogEntry

import java.util.Date

class WriterThread(private val th_id : Int,
                   private val config: Config,
                   private val date_format: String,
                   private val severity: String,
                   private val chunks: Int,
                   private val output: SynchronizedBuffer) : Thread() {
    private var localBuffer: MutableList<LogEntry> = mutableListOf()

    override fun run() {
        var cnt: Long = 0
        var n: Int = 0

        println("=== WriterThread [$th_id] has started (date format = $date_format, severity = $severity, chunk size = $chunks)")

        while (true) {
            val logEntry = LogEntry(cnt++, Date(), config.getLog_content(), date_format, "Thread [$th_id]", severity)

            localBuffer.add(logEntry)

            n++
            if (n >= chunks) {
                n = 0
                output.addAll(localBuffer)
                localBuffer.clear()
            }
            try {
                sleep(config.generator_interval)  // wait for the configured generator interval
            } catch (e: InterruptedException) {
                // Entries still held in localBuffer are not published when the thread ends.
                return  // the sink was closed
            }
        }
    }
}
