/*
 * Checks that each syslog connection carries every entry, first against a listening socket owned
 * by the test and then against the program's own dummy server. Both tests use two connections and
 * three entries. Sequence numbers are matched only on lines whose target names the chosen port.
 */
package com.dynatrace.testapps.loganalytics.logsimulator.sink

import com.dynatrace.testapps.loganalytics.app.runMain
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.ServerSocket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class SyslogTest {
    private val syslogOnly = arrayOf("-file.enabled", "false", "-syslog.enabled", "true", "-stop.max_entries", "3",
        "-generator.interval", "0.1s", "-syslog.number_of_connections", "2")

    private fun sequences(text: String, port: Int) =
        Regex("entry sequence: (\\d), run id: \\d+, target: syslog://localhost:$port]").findAll(text).map { it.groupValues[1] }.toList()

    @Test
    fun `every connection gets every entry`() {
        // Port 0 picks a free port, and the 30 s soTimeout bounds each accept.
        ServerSocket(0).use { server ->
            server.soTimeout = 30_000
            // Both accepts are waiting before main starts. readBytes reads to end of stream, so
            // each result is complete only once the sink has closed its connection.
            val received = Executors.newFixedThreadPool(2).let { pool ->
                List(2) { pool.submit<String> { server.accept().use { it.getInputStream().readBytes().decodeToString() } } }
                    .also { pool.shutdown() }
            }
            assertEquals(0, runMain(*syslogOnly, "-syslog.port", server.localPort.toString()).first)
            received.forEach { assertEquals(listOf("0", "1", "2"), sequences(it.get(30, TimeUnit.SECONDS), server.localPort)) }
        }
    }

    @Test
    fun `the dummy server prints what every connection sends`() {
        // Binding and then releasing a socket finds a free port for the dummy server to bind.
        val port = ServerSocket(0).use { it.localPort }
        val (code, output) = runMain(*syslogOnly, "-syslog.port", port.toString(), "-syslog.enable_dummy_server", "true")
        assertEquals(0, code)
        // The dummy server prints both connections' lines, so each id appears twice. The lines are
        // sorted because the two connections interleave.
        assertEquals(listOf("0", "0", "1", "1", "2", "2"), sequences(output, port).sorted())
    }
}
