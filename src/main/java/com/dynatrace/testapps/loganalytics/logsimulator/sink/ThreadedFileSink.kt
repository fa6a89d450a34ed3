/*
 * Writes log entries produced by background WriterThreads into the files that the FileSink parent
 * manages. Construction starts one daemon thread for each generator_threads_set entry, and all of
 * them feed one shared SynchronizedBuffer. Each nextEntry call drains whatever has built up since
 * the previous call and writes it, so the caller only sets the pace. close stops and joins the
 * threads before the parent closes the file.
 */
package com.dynatrace.testapps.loganalytics.logsimulator.sink

import com.dynatrace.testapps.loganalytics.app.ConsoleSink
import com.dynatrace.testapps.loganalytics.logsimulator.Config
import com.dynatrace.testapps.loganalytics.logsimulator.common.LogEntry

class ThreadedFileSink(private val config: Config,
                       private val lgiId: Int) : FileSink(config, lgiId) {
    private var buffer = SynchronizedBuffer()
    private val debugSink = ConsoleSink(config)
    private val writerThreads = mutableListOf<WriterThread>()

    init {
        val threads = config.generator_threads_set.map{it.trim()}
        var th_id : Int = 0

        for (thread in threads) {
            // Each entry has the form "dateFormat|severity|chunks"; fewer than three fields or a
            // non-numeric chunk count throws here during construction.
            val thread_data = thread.split("|").map{it.trim()}
            val date_format = thread_data[0]
            val severity = thread_data[1]
            val chunks = thread_data[2].toInt()
            val writerThread = WriterThread(th_id++, config, date_format, severity, chunks, buffer)

            writerThread.isDaemon = true  // a later malformed entry must not leave it keeping the program alive
            writerThread.start()
            writerThreads.add(writerThread)
        }
    }

    override fun nextEntry(logEntry: LogEntry) {
        // Rotation is checked once per call, before the drain, so a whole drained batch goes into
        // the same file.
        rotateIfNeeded()

        buffer.get()  // we drop the logEntry parameter and read out the buffer instead
            .forEach{writer.write(formatter.format(it, writer.target.path, fileNumber))  // formatter is provided by FileSink parent
                if (config.console_enabled) {
                    debugSink.nextEntry(it)
                }
            }
    }

    override fun close() {
        // Interrupting every thread first ends its sleep, so the joins that follow do not wait out
        // a full generator interval.
        writerThreads.forEach { it.interrupt() }
        writerThreads.forEach { it.join() }
        super.close()
    }
}
