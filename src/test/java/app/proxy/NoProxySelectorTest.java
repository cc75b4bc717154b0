/*
 * Checks that the shared selector answers a URI with a list holding only a direct connection and
 * throws IllegalArgumentException for a null URI.
 */
package app.proxy;

import static org.junit.Assert.*;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

import org.junit.Test;

public class NoProxySelectorTest {

    @Test
    public void selectsADirectConnectionAndRejectsANullUri() {
        ProxySelector selector = NoProxySelector.INSTANCE;

        assertEquals(List.of(Proxy.NO_PROXY), selector.select(URI.create("https://m.community.example/new/")));
        assertThrows(IllegalArgumentException.class, () -> selector.select(null));
    }
}
