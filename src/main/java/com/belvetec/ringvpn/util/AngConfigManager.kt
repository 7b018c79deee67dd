/*
 * Turns subscription content into stored servers. importBatchConfig reads share links line by line
 * and picks a parser by scheme; each parser builds a ServerConfig with one OutboundBean.
 * streamSettings turns the transport and security parameters that all link types share into a
 * StreamSettingsBean. appendCustomConfigServer instead keeps a whole JSON config, and MmkvManager
 * gives every stored config an id made from its content.
 */
package com.belvetec.ringvpn.util

import com.belvetec.ringvpn.dto.OutboundBean
import com.belvetec.ringvpn.dto.OutboundBean.OutSettingsBean
import com.belvetec.ringvpn.dto.OutboundBean.ServersBean
import com.belvetec.ringvpn.dto.OutboundBean.StreamSettingsBean
import com.belvetec.ringvpn.dto.OutboundBean.UsersBean
import com.belvetec.ringvpn.dto.OutboundBean.VnextBean
import com.belvetec.ringvpn.dto.ServerConfig
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder

object AngConfigManager {

    /**
     * Imports one server for each vmess, vless, trojan or ss share link line of [server] and
     * returns how many were imported. Without [append], the subscription's earlier servers are
     * replaced once there is something to import.
     */
    fun importBatchConfig(server: String?, subid: String, append: Boolean): Int {
        // lines() splits on \n, \r\n and \r. A blank or unknown line gives null and a malformed
        // one throws; both are skipped, so one bad link never stops the others.
        val configs = server.orEmpty().lines().mapNotNull {
            try {
                parseShareLink(it.trim())
            } catch (e: Exception) {
                null
            }
        }
        // Returning before any removal keeps a subscription's servers when a refresh yields
        // nothing parseable.
        if (configs.isEmpty()) return 0
        if (!append) MmkvManager.removeServerViaSubid(subid)
        configs.forEach {
            // The parsers leave subscriptionId empty, and it is set before encoding, so it becomes
            // part of the content the id is made from.
            it.subscriptionId = subid
            MmkvManager.encodeServerConfig(it)
        }
        return configs.size
    }

    /**
     * Keeps a whole JSON config as one server of the subscription, replacing its earlier ones;
     * its proxyOutbound is the first outbound that names a server.
     */
    fun appendCustomConfigServer(server: String?, subid: String): Int {
        // Content that is not a single JSON object imports nothing and leaves the old servers in
        // place.
        val json = try {
            JSONObject(server.orEmpty())
        } catch (e: Exception) {
            return 0
        }
        // A config without outbounds gives an empty array, and so a null proxyOutbound.
        val outbounds = json.optJSONArray("outbounds") ?: JSONArray()
        val outbound = (0 until outbounds.length()).asSequence().mapNotNull {
            try {
                // optJSONObject gives null for an entry that is not an object; Gson then returns
                // null, which mapNotNull drops.
                Gson().fromJson(outbounds.optJSONObject(it)?.toString(), OutboundBean::class.java)
            } catch (e: Exception) {
                null
            }
        }.firstOrNull { !it.getServerAddress().isNullOrEmpty() }
        // The config's own top-level remarks name the server; failing that, the subscription's
        // remarks do, and failing that, the name is empty.
        val remarks = json.optString("remarks").ifEmpty {
            MmkvManager.decodeSubscriptions().firstOrNull { it.first == subid }?.second?.remarks.orEmpty()
        }
        MmkvManager.removeServerViaSubid(subid)
        // The outbound may be null here; buildConfig still runs fullConfig, because it prefers
        // fullConfig over the outbound.
        MmkvManager.encodeServerConfig(ServerConfig(remarks, subid, outbound, server))
        return 1
    }

    /**
     * Dispatch is by exact lowercase prefix, so a scheme written in other case is skipped.
     */
    private fun parseShareLink(link: String): ServerConfig? = when {
        link.startsWith("vmess://") -> parseVmess(link)
        link.startsWith("vless://") -> parseUriLink(link, "vless")
        link.startsWith("trojan://") -> parseUriLink(link, "trojan")
        link.startsWith("ss://") -> parseShadowsocks(link)
        else -> null
    }

    // vmess://base64 of a JSON object: ps, add, port, id, aid, scy, net, type, host, path, tls, sni, alpn, fp
    private fun parseVmess(link: String): ServerConfig? {
        // A payload that does not decode gives an empty string, JSONObject throws on it, and the
        // line is dropped.
        val json = JSONObject(Utils.decode(link.removePrefix("vmess://")))
        val address = json.optString("add")
        // optString reads a number and a string alike, so 443 and "443" both give 443; anything
        // non-numeric drops the link.
        val port = json.optString("port").toIntOrNull() ?: return null
        if (address.isEmpty()) return null
        // A missing aid becomes 0, and a missing scy becomes auto.
        val user = UsersBean(
            id = json.optString("id"),
            alterId = json.optString("aid").toIntOrNull() ?: 0,
            security = json.optString("scy").ifEmpty { "auto" },
        )
        // vmess links carry no allowInsecure or reality fields, so those are null. type serves as
        // the header type and, for grpc, as the mode.
        val streamSettings = streamSettings(
            json.optString("net").ifEmpty { "tcp" }, json.optString("type"), json.optString("host"),
            json.optString("path"), json.optString("tls"), json.optString("sni"), json.optString("alpn"),
            json.optString("fp"), null, null, null, null,
        )
        return ServerConfig(
            json.optString("ps"),
            proxyOutbound = OutboundBean(
                "vmess", OutSettingsBean(vnext = listOf(VnextBean(address, port, listOf(user)))), streamSettings
            ),
        )
    }

    // vless://id@host:port?query#remarks and trojan://password@host:port?query#remarks
    private fun parseUriLink(link: String, protocol: String): ServerConfig? {
        // Cutting off the fragment first means raw characters in the remarks cannot make URI
        // reject the link.
        val uri = URI(link.substringBefore('#'))
        // URI leaves host null when it cannot parse a server authority, for example a name with an
        // underscore, and sets port to -1 when none is given; either case drops the link.
        if (uri.host.isNullOrEmpty() || uri.port == -1) return null
        val query = queryParams(uri.rawQuery)
        // URI returns IPv6 hosts in brackets, so [::1] becomes ::1.
        val address = uri.host.removeSurrounding("[", "]")
        // The raw user info is decoded with '+' kept, so %40 in an id or password becomes @.
        val credential = decodeComponent(uri.rawUserInfo.orEmpty())
        // An empty flow parameter counts as no flow, so no empty flow key reaches the config.
        val flow = query["flow"]?.ifEmpty { null }
        // vless puts the id, the encryption (none when absent) and the flow in a vnext user;
        // trojan puts the password and flow in servers.
        val settings = if (protocol == "vless") {
            OutSettingsBean(
                vnext = listOf(
                    VnextBean(address, uri.port, listOf(UsersBean(credential, encryption = query["encryption"] ?: "none", flow = flow)))
                )
            )
        } else {
            OutSettingsBean(servers = listOf(ServersBean(address, uri.port, password = credential, flow = flow)))
        }
        // With no security parameter, trojan defaults to tls and vless to none.
        val streamSettings = streamSettings(
            query["type"] ?: "tcp", query["headerType"].orEmpty(), query["host"].orEmpty(),
            query["path"].orEmpty(), query["security"] ?: if (protocol == "trojan") "tls" else "",
            query["sni"].orEmpty(), query["alpn"].orEmpty(), query["fp"].orEmpty(), query["allowInsecure"],
            query["pbk"], query["sid"], query["spx"],
            query["serviceName"], query["mode"], query["seed"],
        )
        // Without a # the remarks are empty.
        return ServerConfig(decodeComponent(link.substringAfter('#', "")), proxyOutbound = OutboundBean(protocol, settings, streamSettings))
    }

    // ss://base64(method:password)@host:port#remarks, ss://method:password@host:port#remarks,
    // or the older ss://base64(method:password@host:port)#remarks
    private fun parseShadowsocks(link: String): ServerConfig? {
        var body = link.removePrefix("ss://")
        // Remarks are read before the body is cut, and any query after ? is then dropped.
        val remarks = decodeComponent(body.substringAfter('#', ""))
        body = body.substringBefore('#').substringBefore('?')
        if (!body.contains('@')) body = Utils.decode(body)
        // substringBeforeLast keeps an @ that sits inside the password; the host part follows the
        // last @.
        val userInfo = body.substringBeforeLast('@')
        // Percent-decoded text that already contains ':' is used as method:password; otherwise the
        // user info is read as base64.
        val methodAndPassword = decodeComponent(userInfo).takeIf { it.contains(':') } ?: Utils.decode(userInfo)
        // A placeholder scheme and user let URI split the host and port, including a bracketed
        // IPv6 host.
        val uri = URI("ss://x@" + body.substringAfterLast('@'))
        // User info that fails to decode comes back as "" with no ':', so the link is dropped.
        if (uri.host.isNullOrEmpty() || uri.port == -1 || !methodAndPassword.contains(':')) return null
        // Only the first ':' splits method from password, so a password may itself contain colons.
        val server = ServersBean(
            uri.host.removeSurrounding("[", "]"), uri.port,
            password = methodAndPassword.substringAfter(':'), method = methodAndPassword.substringBefore(':'),
        )
        return ServerConfig(remarks, proxyOutbound = OutboundBean("shadowsocks", OutSettingsBean(servers = listOf(server))))
    }

    /**
     * Maps link parameters onto one transport's settings plus tls or reality. A transport ignores
     * the parameters it does not use, and an unknown network gets no transport block.
     */
    private fun streamSettings(
        network: String, headerType: String, host: String, path: String, security: String, sni: String,
        alpn: String, fingerprint: String, allowInsecure: String?, publicKey: String?, shortId: String?,
        spiderX: String?, serviceName: String? = null, mode: String? = null, seed: String? = null,
    ): StreamSettingsBean {
        // network is passed through unchanged, so a link's h2 stays h2 in the config.
        val settings = StreamSettingsBean(network)
        // tcp gets settings only for the http header type; for example, path "/a,/b" and host
        // "x.com" give paths [/a, /b] and Host [x.com].
        when (network) {
            "tcp" -> if (headerType == "http") settings.tcpSettings = OutboundBean.TcpSettingsBean(
                OutboundBean.HeaderBean(
                    "http",
                    OutboundBean.RequestBean(
                        path.csv().ifEmpty { listOf("/") },
                        if (host.isEmpty()) mapOf() else mapOf("Host" to host.csv()),
                    ),
                )
            )
            "kcp" -> settings.kcpSettings = OutboundBean.KcpSettingsBean(
                OutboundBean.HeaderBean(headerType.ifEmpty { "none" }), (seed ?: path).ifEmpty { null }
            )
            "ws" -> settings.wsSettings = OutboundBean.WsSettingsBean(path, host.ifEmpty { null })
            "httpupgrade" -> settings.httpupgradeSettings = OutboundBean.WsSettingsBean(path, host.ifEmpty { null })
            "h2", "http" -> settings.httpSettings =
                OutboundBean.HttpSettingsBean(host.csv(), path)
            // vmess links keep the service name in path and the mode in type
            "grpc" -> settings.grpcSettings = OutboundBean.GrpcSettingsBean(
                serviceName ?: path, (mode ?: headerType) == "multi"
            )
        }
        // Any other value, including none or empty, leaves security unset.
        if (security == "tls" || security == "reality") {
            settings.security = security
            // The server name falls back to the first host, so an empty sni with host
            // "a.com,b.com" gives a.com. allowInsecure is true only for "1" or "true".
            val tls = OutboundBean.TlsSettingsBean(
                serverName = sni.ifEmpty { host.substringBefore(',') }.ifEmpty { null },
                allowInsecure = allowInsecure == "1" || allowInsecure == "true",
                alpn = alpn.csv().ifEmpty { null },
                fingerprint = fingerprint.ifEmpty { null },
            )
            // Reality reuses the same fields and adds its key, short id and spider path.
            if (security == "tls") settings.tlsSettings = tls
            else settings.realitySettings = tls.copy(publicKey = publicKey, shortId = shortId, spiderX = spiderX)
        }
        return settings
    }

    /**
     * " a, ,b " gives [a, b], and an empty string gives an empty list.
     */
    private fun String.csv() = split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * A key without '=' maps to "", and a repeated key keeps its last value.
     */
    private fun queryParams(rawQuery: String?): Map<String, String> =
        rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { decodeComponent(it.substringBefore('=')) to decodeComponent(it.substringAfter('=', "")) }

    /**
     * Escaping '+' first makes URLDecoder keep it rather than turn it into a space, so a+b stays
     * a+b while %20 still becomes a space; a malformed % sequence throws.
     */
    private fun decodeComponent(text: String): String = URLDecoder.decode(text.replace("+", "%2B"), "UTF-8")
}
