/*
 * One stored server: a display name, its subscription id and a parsed outbound, plus the whole
 * custom config when there is one.
 */
package com.belvetec.ringvpn.dto

data class ServerConfig(
    var remarks: String = "",
    var subscriptionId: String = "",
    // The outbound that the proxy core uses to reach this server
    var proxyOutbound: OutboundBean? = null,
    // A custom server's whole JSON config, handed to the core as it was stored
    var fullConfig: String? = null,
)
