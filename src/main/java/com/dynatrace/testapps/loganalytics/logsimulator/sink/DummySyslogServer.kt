package com.dynatrace.testapps.loganalytics.logsimulator.sink

import java.net.ServerSocket
import kotlin.concurrent.thread

/**
 * The program's own dummy syslog server: listens on the syslog port of this machine, accepts any number of
 * connections and prints every line it receives. Its threads are daemons, so it stops with the program.
 */
class DummySyslogServer(port: Int) : Thread() {
    // bound here, so connections opened after construction find it listening
    private val serverSocket = ServerSocket(port)

    init {
        isDaemon = true
    }

    override fun run() {
        while (true) {
            val socket = serverSocket.accept()
            thread(isDaemon = true) {
                socket.getInputStream().bufferedReader().forEachLine { println(it) }
            }
        }
    }
}
