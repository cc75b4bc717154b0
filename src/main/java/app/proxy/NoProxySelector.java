/*
 * A ProxySelector that makes every connection go direct, shared as one static instance.
 */
package app.proxy;

import app.util.CollectionUtil;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

public final class NoProxySelector extends ProxySelector {

    public static final NoProxySelector INSTANCE = new NoProxySelector();

    private NoProxySelector() {
    }

    /**
     * Rejects a null URI, as ProxySelector requires. Otherwise it returns a one-element list
     * holding Proxy.NO_PROXY.
     */
    @Override
    public List select(URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("uri must not be null");
        }
        return CollectionUtil.listOf(Proxy.NO_PROXY);
    }

    /**
     * Failures are ignored, since there is no proxy to mark as unavailable.
     */
    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException e) {
    }
}
