/*
 * Checks that parseQuery splits on & and =, giving an empty string both for a key with no value
 * and for a pair with more than one =.
 */
package app.pelvatra.api;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class UrlParamsTest {

    @Test
    public void parseQuerySplitsPairsAndEmptiesMalformedOnes() {
        Map params = UrlParams.parseQuery("mid=free&no=12&flag&a=b=c");

        assertEquals("free", params.get("mid"));
        assertEquals("12", params.get("no"));
        assertEquals("", params.get("flag"));
        assertEquals("", params.get("a"));
    }
}
