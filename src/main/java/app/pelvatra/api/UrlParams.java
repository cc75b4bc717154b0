/*
 * Splits on & and then on =, leaving values undecoded; "a=1&b" gives {a=1, b=""}, and a repeated
 * key keeps its last value.
 */
package app.pelvatra.api;

import java.util.HashMap;
import java.util.Map;

public abstract class UrlParams {
    public static Map parseQuery(String query)
    {
        String[] params = query.split("&");
        Map map = new HashMap();

        for (String param : params)
        {
            String[] item = param.split("=");
            map.put(item[0], item.length == 2 ? item[1] : "");
        }

        return map;
    }
}
