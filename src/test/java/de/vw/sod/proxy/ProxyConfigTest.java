/*
 * Checks how ProxyConfig turns the argument list from Support.config into values. Support.config
 * always adds test mode and a temporary log directory. The cases cover the URL scheme, the check
 * path form and numeric defaults.
 */
package de.vw.sod.proxy;

import static de.vw.sod.proxy.Support.config;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** The argument rules of ProxyConfig. */
class ProxyConfigTest {

    @Test
    void httpBecomesHttpsUnlessAllowHttp() throws Exception {
        // Without -allowHttp an http URL is switched to https. The order of -allowHttp and
        // -hostURL does not matter, and text that is not a URL leaves the host URL null.
        assertEquals("https://h:1", config("-hostURL", "http://h:1").getHostURLAsString());
        assertEquals("http://h:1", config("-hostURL", "http://h:1", "-allowHttp", "true").getHostURLAsString());
        assertEquals("http://h:1", config("-allowHttp", "true", "-hostURL", "http://h:1").getHostURLAsString());
        assertNull(config("-hostURL", "no url").getHostURL());
    }

    @Test
    void checkPathGetsLeadingSlash() throws Exception {
        assertEquals("/check", config("-hostAccessCheckPath", "check").getHostAccessCheckPath());
        assertEquals("/a/b", config("-hostAccessCheckPath", "/a/b").getHostAccessCheckPath());
    }

    @Test
    void badNumberKeepsDefault() throws Exception {
        // Numbers that do not parse leave the defaults 8080 and -1 in place instead of failing.
        ProxyConfig config = config("-proxyPort", "80x", "-maxIdleTime", "soon", "-vciIPAddress", "1.2.3.4");
        assertEquals(8080, config.getProxyPort());
        assertEquals(-1, config.getMaxIdleTime());
    }

    @Test
    void emptyValueIsNoOption() throws Exception {
        // The empty token value does not swallow the next option, so -proxyPort is still read and
        // gives 81.
        assertEquals(81, config("-token", "", "-proxyPort", "81").getProxyPort());
    }
}
