/*
 * Checks how AngConfigManager turns share links into stored servers. Each imported server's proxy
 * outbound is serialized with Gson and compared with the exact expected JSON, covering vmess,
 * vless with reality, trojan and both shadowsocks link forms. A second case shows that lines which
 * are not valid links are skipped. It also shows that an import yielding nothing leaves a
 * subscription's servers in place, while a non-empty import replaces them.
 */
package com.belvetec.ringvpn.util

import com.belvetec.ringvpn.server
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AngConfigManagerTest {
    private fun import(vararg links: String): List<String> {
        // Links are joined with CRLF, and the returned count must equal the number of links, so no
        // line may be lost when splitting.
        assertEquals(links.size, AngConfigManager.importBatchConfig(links.joinToString("\r\n"), "", true))
        // By default Gson leaves out null fields, so each expected JSON lists only the settings
        // its link carried.
        return MmkvManager.decodeServerList().map { Gson().toJson(server(it).proxyOutbound) }
    }

    @Test
    fun shareLinksKeepCredentialsAndTransport() {
        // From the expected output: the comma list in alpn becomes an array, type multi turns on
        // multiMode, and path becomes the grpc serviceName.
        val vmess = Utils.encode("""{"ps":"m","add":"a.example","port":"443","id":"uuid","aid":"2","scy":"aes-128-gcm","net":"grpc","type":"multi","path":"svc","tls":"tls","sni":"s.example","alpn":"h2,http/1.1"}""")
        val outbounds = import(
            "vmess://$vmess",
            "vless://uuid@[2001:db8::1]:443?encryption=none&flow=xtls-rprx-vision&security=reality&sni=r.example&fp=chrome&pbk=PK&sid=ab&type=tcp&headerType=http&host=h.example&path=%2Fp#v%20l",
            "trojan://p%40ss@t.example:443?type=ws&path=%2Fws&host=w.example&allowInsecure=1#t",
            "ss://${Utils.encode("chacha20-ietf-poly1305:pw")}@s.example:8388/?plugin=x#s",
            "ss://" + Utils.encode("aes-128-gcm:p@w@old.example:8389") + "#old",
        )
        // Traced: the bracketed IPv6 host loses its brackets, %2F decodes to /, p%40ss becomes
        // p@ss and allowInsecure=1 becomes true. The ss plugin parameter is dropped, and the older
        // ss form, all in base64, splits at the last @, so p@w stays the password.
        assertEquals(
            listOf(
                """{"protocol":"vmess","settings":{"vnext":[{"address":"a.example","port":443,"users":[{"id":"uuid","alterId":2,"security":"aes-128-gcm"}]}]},"streamSettings":{"network":"grpc","security":"tls","tlsSettings":{"serverName":"s.example","allowInsecure":false,"alpn":["h2","http/1.1"]},"grpcSettings":{"serviceName":"svc","multiMode":true}},"tag":"proxy"}""",
                """{"protocol":"vless","settings":{"vnext":[{"address":"2001:db8::1","port":443,"users":[{"id":"uuid","encryption":"none","flow":"xtls-rprx-vision"}]}]},"streamSettings":{"network":"tcp","security":"reality","realitySettings":{"serverName":"r.example","allowInsecure":false,"fingerprint":"chrome","publicKey":"PK","shortId":"ab"},"tcpSettings":{"header":{"type":"http","request":{"path":["/p"],"headers":{"Host":["h.example"]}}}}},"tag":"proxy"}""",
                """{"protocol":"trojan","settings":{"servers":[{"address":"t.example","port":443,"password":"p@ss"}]},"streamSettings":{"network":"ws","security":"tls","tlsSettings":{"serverName":"w.example","allowInsecure":true},"wsSettings":{"path":"/ws","host":"w.example"}},"tag":"proxy"}""",
                """{"protocol":"shadowsocks","settings":{"servers":[{"address":"s.example","port":8388,"password":"pw","method":"chacha20-ietf-poly1305"}]},"tag":"proxy"}""",
                """{"protocol":"shadowsocks","settings":{"servers":[{"address":"old.example","port":8389,"password":"p@w","method":"aes-128-gcm"}]},"tag":"proxy"}""",
            ),
            outbounds,
        )
        // Remarks come from the percent-decoded fragment, or from ps for vmess, and follow import
        // order.
        assertEquals(listOf("m", "v l", "t", "s", "old"), MmkvManager.decodeServerList().map { server(it).remarks })
    }

    @Test
    fun otherLinesAreSkippedAndNothingToImportKeepsTheSubscriptionsServers() {
        // One kept server exists under sub before the bad batch is imported.
        AngConfigManager.importBatchConfig("trojan://pw@kept.example:443#kept", "sub", false)
        val text = "# comment\nhttp://x.example\nvless://no-port@x.example\nvmess://not-base64-json\nss://broken\n"
        // Neither the link import nor the custom JSON import accepts any line of this text; both
        // return 0 and leave kept in place.
        assertEquals(0, AngConfigManager.importBatchConfig(text, "sub", false))
        assertEquals(0, AngConfigManager.appendCustomConfigServer(text, "sub"))
        assertEquals(listOf("kept"), MmkvManager.decodeServerList().map { server(it).remarks })
        // One good line among the bad ones counts 1 and replaces sub's servers, so only new
        // remains.
        assertEquals(1, AngConfigManager.importBatchConfig("trojan://pw@new.example:443#new\n$text", "sub", false))
        assertEquals(listOf("new"), MmkvManager.decodeServerList().map { server(it).remarks })
    }
}
