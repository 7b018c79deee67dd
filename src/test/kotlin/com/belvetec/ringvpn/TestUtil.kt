/*
 * Helpers for Robolectric tests: stepping the main looper until a condition holds, a local HTTP
 * server that also catches the country lookup, open and closed TCP ports for ping checks, storing
 * servers and subscriptions directly, switching connectivity on or off, and a VpnService.Builder
 * shadow.
 */
package com.belvetec.ringvpn

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.NetworkInfo.DetailedState
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.belvetec.ringvpn.dto.ServerConfig
import com.belvetec.ringvpn.util.AngConfigManager
import com.belvetec.ringvpn.util.MmkvManager
import com.sun.net.httpserver.HttpServer
import com.tencent.mmkv.MMKV
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.time.Duration

/** Runs the main looper, its clock going on with real time, until [cond] holds (Dispatchers.IO work posts back to it). */
fun idleUntil(timeoutMs: Long = 10000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Steps of 10 ms advance the paused looper's clock together with real time, so timed posts
        // fire roughly when they would on a device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (cond()) return
        // The check comes after cond, so a condition met on the last step still passes.
        check(System.currentTimeMillis() < end) { "condition not met in ${timeoutMs}ms" }
        Thread.sleep(10)
    }
}

/**
 * An http server on this machine: [routes] maps a request path to its body (404 when null). The
 * country lookup's host, ip-api.com, is sent to it through the JVM's proxy setting, never outside.
 */
class LocalHttp(private val routes: (String) -> String?) : AutoCloseable {
    val userAgents = mutableListOf<String>()
    /**
     * Port 0 picks a free port; with no executor set, requests are handled on the server's own
     * thread.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            exchange.requestHeaders.getFirst("User-Agent")?.let { userAgents.add(it) }
            val body = routes(exchange.requestURI.path)?.toByteArray()
            // A length of -1 sends no body, and a 404 needs none.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }
    /**
     * The previous proxy setting is read before init replaces it, so close can restore it.
     */
    private val previous = ProxySelector.getDefault()

    init {
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) =
                if (uri.host == "ip-api.com") listOf(Proxy(Proxy.Type.HTTP, server.address)) else listOf(Proxy.NO_PROXY)

            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        })
    }

    /**
     * Requests to this URL go direct, because select gives NO_PROXY for every host except
     * ip-api.com.
     */
    fun url(path: String) = "http://localhost:${server.address.port}$path"

    override fun close() {
        // Restores the proxy setting before stopping, so later tests reach hosts directly again.
        ProxySelector.setDefault(previous)
        server.stop(0)
    }
}

/** A TCP port on this machine that accepts connections, as a reachable server does. */
fun reachablePort() = ServerSocket(0).apply { Thread { while (true) accept() }.apply { isDaemon = true }.start() }.localPort

/** A port on this machine that nothing listens on. */
fun closedPort() = ServerSocket(0).use { it.localPort }

/** Stores a trojan server with these remarks, address and port, and returns its id. */
fun storeServer(remarks: String, address: String, port: Int): String {
    // An empty subid with append set adds the server without removing any. The link goes through
    // the real trojan parser, so an address that URI cannot parse stores nothing.
    AngConfigManager.importBatchConfig("trojan://secret@$address:$port#$remarks", "", true)
    // The new id is last only if this exact content was not stored before; an identical server
    // keeps its earlier position.
    return MmkvManager.decodeServerList().last()
}

/**
 * Throws when the id has no stored config.
 */
fun server(id: String): ServerConfig = MmkvManager.decodeServerConfig(id)!!

fun storeSubscription(id: String, remarks: String, url: String) {
    // Writes the JSON that decodeSubscriptions parses into SubscriptionItem, with quote escaping
    // both values.
    MMKV.mmkvWithID("SUB").encode(id, """{"remarks":${org.json.JSONObject.quote(remarks)},"url":${org.json.JSONObject.quote(url)}}""")
}

fun setOnline(online: Boolean) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    // With no active network, Utils.noInternetConnection reports offline; with this connected wifi
    // info, it reports online.
    shadowOf(manager).setActiveNetworkInfo(
        if (online) ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null
    )
}

/** The host's part: Robolectric has no VPN interface to give, so establish() hands out a file. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /**
     * Returns a read-write descriptor on a new temporary file, so V2RayVpnService gets a non-null
     * interface and goes on to start the core.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}
