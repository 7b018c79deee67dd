/*
 * Models one outbound as nested data classes whose property names match the config keys, so Gson
 * can turn an instance into the core's JSON, and back, with no mapping. Gson leaves null fields
 * out of its output by default, so only what a link actually set reaches the config.
 */
package com.belvetec.ringvpn.dto

// An outbound of the proxy core's JSON config; the field names are the config's keys.
data class OutboundBean(
    var protocol: String = "",
    var settings: OutSettingsBean? = null,
    var streamSettings: StreamSettingsBean? = null,
    var tag: String = "proxy",
) {
    // vmess and vless name their server in vnext, trojan and shadowsocks in servers
    data class OutSettingsBean(
        var vnext: List<VnextBean>? = null,
        var servers: List<ServersBean>? = null,
    )

    /**
     * The parsers here build exactly one user for each vnext entry.
     */
    data class VnextBean(var address: String = "", var port: Int = 0, var users: List<UsersBean> = listOf())

    /**
     * vmess sets alterId and security, vless sets encryption and flow; the rest stay null and are
     * omitted from the JSON.
     */
    data class UsersBean(
        var id: String = "",
        var alterId: Int? = null,
        var security: String? = null,
        var encryption: String? = null,
        var flow: String? = null,
    )

    /**
     * trojan fills password and flow, shadowsocks fills password and method.
     */
    data class ServersBean(
        var address: String = "",
        var port: Int = 0,
        var password: String? = null,
        var method: String? = null,
        var flow: String? = null,
    )

    /**
     * security selects which of tlsSettings and realitySettings applies, and network selects which
     * single per-transport block is filled.
     */
    data class StreamSettingsBean(
        var network: String = "tcp",
        var security: String? = null,
        var tlsSettings: TlsSettingsBean? = null,
        var realitySettings: TlsSettingsBean? = null,
        var tcpSettings: TcpSettingsBean? = null,
        var kcpSettings: KcpSettingsBean? = null,
        var wsSettings: WsSettingsBean? = null,
        var httpupgradeSettings: WsSettingsBean? = null,
        var httpSettings: HttpSettingsBean? = null,
        var grpcSettings: GrpcSettingsBean? = null,
    )

    /**
     * The share-link parsers set publicKey, shortId and spiderX only on the reality copy.
     */
    data class TlsSettingsBean(
        var serverName: String? = null,
        var allowInsecure: Boolean? = null,
        var alpn: List<String>? = null,
        var fingerprint: String? = null,
        var publicKey: String? = null,
        var shortId: String? = null,
        var spiderX: String? = null,
    )

    data class TcpSettingsBean(var header: HeaderBean = HeaderBean())

    data class HeaderBean(var type: String = "none", var request: RequestBean? = null)

    /**
     * Maps a header name to its values, for example Host to two host names.
     */
    data class RequestBean(var path: List<String> = listOf("/"), var headers: Map<String, List<String>> = mapOf())

    data class KcpSettingsBean(var header: HeaderBean = HeaderBean(), var seed: String? = null)

    /**
     * httpupgrade reuses this class, because it takes the same path and host keys.
     */
    data class WsSettingsBean(var path: String = "", var host: String? = null)

    data class HttpSettingsBean(var host: List<String> = listOf(), var path: String = "")

    data class GrpcSettingsBean(var serviceName: String = "", var multiMode: Boolean? = null)

    /**
     * vnext is checked first, so the first vnext entry wins. The result is null when neither list
     * has an entry.
     */
    fun getServerAddress(): String? = settings?.vnext?.firstOrNull()?.address ?: settings?.servers?.firstOrNull()?.address

    /**
     * Uses the same lookup order as getServerAddress; a port of 0 is returned as it is, not as
     * null.
     */
    fun getServerPort(): Int? = settings?.vnext?.firstOrNull()?.port ?: settings?.servers?.firstOrNull()?.port
}
