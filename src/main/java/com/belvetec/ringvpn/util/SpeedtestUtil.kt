/*
 * Checks whether a server is reachable with a plain TCP connect, without any proxy protocol.
 */
package com.belvetec.ringvpn.util

import java.net.InetSocketAddress
import java.net.Socket

object SpeedtestUtil {

    // The time in ms to open a TCP connection to the server, -1 when it can't be opened
    fun tcping(url: String, port: Int): Long = try {
        Socket().use { socket ->
            val start = System.currentTimeMillis()
            // Gives up after 3000 ms; a name that does not resolve also ends in -1.
            socket.connect(InetSocketAddress(url, port), 3000)
            System.currentTimeMillis() - start
        }
    } catch (e: Exception) {
        -1
    }
}
