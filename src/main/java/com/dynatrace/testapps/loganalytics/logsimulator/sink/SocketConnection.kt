/*
 * Sends each log entry as formatted text over a TCP connection to the configured syslog host and
 * port. The connection is opened when the object is constructed, so an unreachable server makes
 * construction fail; close releases it.
 */
package com.dynatrace.testapps.loganalytics.logsimulator.sink

import com.dynatrace.testapps.loganalytics.app.LogSink
import com.dynatrace.testapps.loganalytics.logsimulator.Config
import com.dynatrace.testapps.loganalytics.logsimulator.Formatter
import com.dynatrace.testapps.loganalytics.logsimulator.common.LogEntry

import java.net.InetAddress
import java.net.Socket

class SocketConnection(private val config: Config) : LogSink {
    private val serverAddr = InetAddress.getByName(config.syslog_server)
    private val socket = Socket(serverAddr, config.syslog_port)
    private val target = "syslog://${config.syslog_server}:${config.syslog_port}"
    private val formatter = Formatter.instance(config)

    override fun nextEntry(logEntry: LogEntry) {
        // Kotlin's toByteArray() with no argument encodes as UTF-8, so the configured file
        // encoding does not apply here.
        socket.getOutputStream().write(formatter.format(logEntry, target).toByteArray())
    }

    override fun close() {
        socket.close()
    }
}
