/*
 * Checks the URL helpers and the lenient base64 decoder in Utils.
 */
package com.belvetec.ringvpn.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    @Test
    fun urlsAreConvertedAndOnlyHttpCounts() {
        // Only the host is converted to punycode; the path and query keep their non-ASCII text.
        assertEquals("https://xn--bcher-kva.example:8443/s?x=bücher", Utils.idnToASCII("https://bücher.example:8443/s?x=bücher"))
        assertTrue(Utils.isValidUrl("HTTPS://sub.example/a") && Utils.isValidUrl("http://127.0.0.1:8080"))
        // The scheme check ignores case and accepts only http and https, and a newline makes a URL
        // invalid.
        assertFalse(Utils.isValidUrl("ftp://sub.example") || Utils.isValidUrl("vmess://abc") || Utils.isValidUrl("a\nb"))
    }

    @Test
    fun decodeTakesUrlSafeAndUnpaddedBase64() {
        assertEquals("ü~?~??>", Utils.decode(" w7x+P34/Pz4= "))
        // The URL-safe alphabet without padding decodes to the same text as the standard form with
        // spaces around it.
        assertEquals("ü~?~??>", Utils.decode("w7x-P34_Pz4"))
        // A single character cannot be decoded and yields an empty string rather than an
        // exception.
        assertEquals("", Utils.decode("a"))
    }
}
