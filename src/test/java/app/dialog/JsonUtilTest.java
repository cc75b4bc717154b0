/*
 * Checks that the JSON helpers return null or the caller's default, and do not throw, when the
 * text is truncated, an index holds no object, a key is missing or a value has the wrong type.
 */
package app.dialog;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    @Test
    public void fallsBackOnBadJsonMissingKeysAndWrongTypes() {
        assertNull(JsonUtil.parseJsonObject("{\"returnMessage\":"));
        assertNull(JsonUtil.parseJsonArray("[1,"));
        assertNull(JsonUtil.getJsonObjectAt(new JSONArray(), 0));
        // Index 0 of [1] exists but holds a number, so asking for an object there gives null.
        assertNull(JsonUtil.getJsonObjectAt(JsonUtil.parseJsonArray("[1]"), 0));

        JSONObject json = JsonUtil.parseJsonObject("{\"sub_count\":\"many\"}");
        assertEquals(5, JsonUtil.getIntOr(json, "sub_count", 5));
        // getInt takes no default, and a missing key comes back as Integer.MIN_VALUE.
        assertEquals(Integer.MIN_VALUE, JsonUtil.getInt(json, "missing"));
        assertEquals("none", JsonUtil.getStringOr(json, "missing", "none"));
        assertEquals("none", JsonUtil.getStringOr(null, "sub_count", "none"));
    }
}
